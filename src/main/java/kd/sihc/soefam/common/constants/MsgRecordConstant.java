package kd.sihc.soefam.common.constants;

/**
 * Keys of the reminder records (soefam_reminderrecord): one record a certificate and channel of each message sent.
 */
public interface MsgRecordConstant {

    /**
     * The channel and send status codes below are the values stored on these records.
     */
    String REMINDER_RECORD_ENTITY = "soefam_reminderrecord";

    /** Send status of a record whose message is being sent. */
    String SEND_STATUS_SENDING = "2";

    /** Channel codes of a record: e-mail, SMS, system message. */
    String CHANNEL_EMAIL = "0";

    String CHANNEL_SMS = "1";

    String CHANNEL_SYS = "2";
}
