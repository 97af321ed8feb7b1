package kd.sihc.soefam.business.domain.messagerecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;
import kd.sihc.soebs.common.constants.dto.message.MsgRecordDTO;
import kd.sihc.soefam.common.constants.MsgRecordConstant;

/**
 * The records of the reminder messages sent (soefam_reminderrecord).
 */
public class MessageRecordDomainService {

    public static final String REMINDER_RECORD = "soefam_reminderrecord";

    /**
     * The reminder records sent about the business object (a certificate) of the id.
     */
    public DynamicObject[] getDynamicObjects(Long bizObjId) {
        return new HRBaseServiceHelper(REMINDER_RECORD).query(new QFilter("bizobj", "=", bizObjId).toArray());
    }

    /**
     * The records of the batch sent about the business object, a record a channel.
     */
    public DynamicObject[] getBatchRecords(Long bizObjId, Long msgBatchId) {
        return new HRBaseServiceHelper(REMINDER_RECORD).query("sendchannel,title,content",
                new QFilter[]{new QFilter("bizobj", "=", bizObjId), new QFilter("msgbatchid", "=", msgBatchId)});
    }

    /**
     * One record a certificate of each message, all of one new batch of the push scene (the reminder operation),
     * still being sent, with its subject and body as they are sent; each message gets the id that its records carry.
     */
    public List<MsgRecordDTO> getMsgRecordDTOS(List<MessageContentDO> messages, String pushScene) {
        // One batch id for the whole call, shared by every record built here.
        long batchId = ID.genLongId();
        List<MsgRecordDTO> records = new ArrayList<>(messages.size());
        for (MessageContentDO message : messages) {
            // The id is also written onto the caller's message, so send results can be matched
            // back to these records by msg id.
            message.setMsgId(ID.genLongId());
            // A message about several certificates yields one record each. A message about none
            // yields no record.
            for (Long bizObjId : message.getBusObjId()) {
                MsgRecordDTO record = new MsgRecordDTO();
                record.setMsgId(message.getMsgId());
                record.setBizObj(bizObjId);
                record.setMsgBatchId(batchId);
                record.setSendChannel(channelCode(message.getMessageChannel()));
                record.setPushScene(pushScene);
                // Email records take the email title. Every other channel takes the system title.
                record.setTitle(message.getMessageChannel() == MessageChannels.EMAIL ? message.getEmailTitle() : message.getSystemTitle());
                record.setContent(message.getMessageContent());
                record.setSendStatus(MsgRecordConstant.SEND_STATUS_SENDING);
                records.add(record);
            }
        }
        return records;
    }

    /**
     * Email and SMS map to their own codes, and any other channel is stored as the system channel.
     * The channel must not be null, or the switch throws NullPointerException.
     */
    private static String channelCode(MessageChannels channel) {
        switch (channel) {
            case EMAIL:
                return MsgRecordConstant.CHANNEL_EMAIL;
            case SMS:
                return MsgRecordConstant.CHANNEL_SMS;
            default:
                return MsgRecordConstant.CHANNEL_SYS;
        }
    }

    /**
     * Saves the records, sent now by the current user.
     */
    public void saveMessageByMsgIds(List<MsgRecordDTO> records) {
        // One time and one sender serve every row, so the whole batch shows the same send moment.
        Date sendTime = new Date();
        DynamicObject sender = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
        List<DynamicObject> rows = new ArrayList<>(records.size());
        for (MsgRecordDTO record : records) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(REMINDER_RECORD);
            row.set("msgid", record.getMsgId());
            row.set("bizobj", record.getBizObj());
            row.set("msgbatchid", record.getMsgBatchId());
            row.set("sendchannel", record.getSendChannel());
            row.set("pushscene", record.getPushScene());
            row.set("title", record.getTitle());
            row.set("content", record.getContent());
            row.set("sendstatus", record.getSendStatus());
            row.set("sender", sender);
            row.set("sendtime", sendTime);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * The records of each message sent take its send status and failure reason.
     */
    public void updateIntoStorage(List<MsgRecordDTO> results) {
        for (MsgRecordDTO result : results) {
            // One query and one save per result. Every record carrying that msg id, one per
            // certificate, takes the same status and reason. A result with no matching records
            // saves nothing.
            DynamicObject[] rows = new HRBaseServiceHelper(REMINDER_RECORD).query(new QFilter("msgid", "=", result.getMsgId()).toArray());
            for (DynamicObject row : rows) {
                row.set("sendstatus", result.getSendStatus());
                row.set("failreason", result.getFailReason());
            }
            SaveServiceHelper.save(rows);
        }
    }
}
