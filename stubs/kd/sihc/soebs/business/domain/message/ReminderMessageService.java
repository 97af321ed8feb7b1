// Stand-in for the base-service app's ReminderMessageService: sends reminder messages; each one sent is recorded in the
// store as the message centre keeps it (msg_message).
package kd.sihc.soebs.business.domain.message;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.host.Store;
import kd.bos.message.api.MessageChannels;
import kd.sihc.soebs.common.constants.MsgTemplateConstants;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;
import kd.sihc.soebs.common.constants.dto.message.MsgRecordDTO;

public class ReminderMessageService {

    /**
     * Sends each message to the receiver of its channel (the e-mail address, the phone, or the system user): one
     * with a receiver is recorded as sent, one without fails. Gives each message's id with its send status.
     */
    public static List<MsgRecordDTO> batchSendMessage(List<MessageContentDO> messages) {
        List<MsgRecordDTO> results = new ArrayList<>(messages.size());
        for (MessageContentDO content : messages) {
            Object receiver = receiver(content);
            MsgRecordDTO result = new MsgRecordDTO();
            result.setMsgId(content.getMsgId());
            if (receiver == null) {
                result.setSendStatus(MsgTemplateConstants.SEND_FAIL);
                result.setFailReason(ResManager.loadKDString("接收人无%s。", "ReminderMessageService_0", "sihc-soebs-business",
                        content.getMessageChannel()));
            } else {
                DynamicObject message = Store.newObject(MsgTemplateConstants.MESSAGE);
                message.set("channel", content.getMessageChannel().name());
                message.set("receiver", receiver);
                message.set("title", content.getMessageChannel() == MessageChannels.EMAIL ? content.getEmailTitle() : content.getSystemTitle());
                message.set("content", content.getMessageContent());
                message.set("entitynumber", content.getBoType());
                message.set("bizdataid", String.valueOf(content.getBusObjId()));
                message.set("sendtime", new Date());
                Store.save(message);
                result.setSendStatus(MsgTemplateConstants.SEND_SUCCESS);
            }
            results.add(result);
        }
        return results;
    }

    private static Object receiver(MessageContentDO content) {
        switch (content.getMessageChannel()) {
            case EMAIL:
                return content.getReceiverEmail();
            case SMS:
                return content.getReceiverPhone();
            default:
                return content.getSystemId() == null || content.getSystemId() == 0L ? null : content.getSystemId();
        }
    }
}
