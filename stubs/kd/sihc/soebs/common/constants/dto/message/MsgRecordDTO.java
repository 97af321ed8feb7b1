// Stand-in for the base-service app's MsgRecordDTO: the record of one message, before and after it is sent.
package kd.sihc.soebs.common.constants.dto.message;

public class MsgRecordDTO {

    private Long msgId;

    private Long bizObj;

    private Long msgBatchId;

    private String sendChannel;

    private String pushScene;

    private String title;

    private String content;

    private String sendStatus;

    private String failReason;

    public Long getMsgId() {
        return msgId;
    }

    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }

    public Long getBizObj() {
        return bizObj;
    }

    public void setBizObj(Long bizObj) {
        this.bizObj = bizObj;
    }

    public Long getMsgBatchId() {
        return msgBatchId;
    }

    public void setMsgBatchId(Long msgBatchId) {
        this.msgBatchId = msgBatchId;
    }

    public String getSendChannel() {
        return sendChannel;
    }

    public void setSendChannel(String sendChannel) {
        this.sendChannel = sendChannel;
    }

    public String getPushScene() {
        return pushScene;
    }

    public void setPushScene(String pushScene) {
        this.pushScene = pushScene;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(String sendStatus) {
        this.sendStatus = sendStatus;
    }

    public String getFailReason() {
        return failReason;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }
}
