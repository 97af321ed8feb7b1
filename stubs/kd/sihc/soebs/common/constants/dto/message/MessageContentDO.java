// Stand-in for the base-service app's MessageContentDO: one message to send through one channel to one receiver.
package kd.sihc.soebs.common.constants.dto.message;

import java.util.List;
import java.util.Map;

import kd.bos.message.api.MessageChannels;

public class MessageContentDO {

    private Long msgId;

    private String boType;

    private List<Long> busObjId;

    private MessageChannels messageChannel;

    private String emailTitle;

    private String messageContent;

    private String receiverEmail;

    private String receiverPhone;

    private Long systemId;

    private String systemTitle;

    private Map<String, Object> customParams;

    public Long getMsgId() {
        return msgId;
    }

    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }

    public String getBoType() {
        return boType;
    }

    public void setBoType(String boType) {
        this.boType = boType;
    }

    public List<Long> getBusObjId() {
        return busObjId;
    }

    public void setBusObjId(List<Long> busObjId) {
        this.busObjId = busObjId;
    }

    public MessageChannels getMessageChannel() {
        return messageChannel;
    }

    public void setMessageChannel(MessageChannels messageChannel) {
        this.messageChannel = messageChannel;
    }

    public String getEmailTitle() {
        return emailTitle;
    }

    public void setEmailTitle(String emailTitle) {
        this.emailTitle = emailTitle;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public String getReceiverEmail() {
        return receiverEmail;
    }

    public void setReceiverEmail(String receiverEmail) {
        this.receiverEmail = receiverEmail;
    }

    public String getReceiverPhone() {
        return receiverPhone;
    }

    public void setReceiverPhone(String receiverPhone) {
        this.receiverPhone = receiverPhone;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getSystemTitle() {
        return systemTitle;
    }

    public void setSystemTitle(String systemTitle) {
        this.systemTitle = systemTitle;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }
}
