package kd.sihc.soefam.common.enums;

import kd.sihc.soefam.common.constants.certificate.CertOperateKeyConstants;

/**
 * Names of the reminders on certificates, by their operation key.
 */
public enum MesReminderNameEnum {

    /**
     * Each key is a CertOperateKeyConstants operation key. valueByKey returns the first match, so
     * the keys must stay distinct.
     */
    INSTORE(CertOperateKeyConstants.INSTOREREMIN, "入库提醒"),
    RECEIVE(CertOperateKeyConstants.RECREMAIN, "领用提醒"),
    RETURN(CertOperateKeyConstants.RETURNREMAIN, "归还提醒"),
    REPLACE(CertOperateKeyConstants.REPREMAIN, "换发提醒"),
    OUT(CertOperateKeyConstants.OUTREMAIN, "出库提醒");

    private final String key;

    private final String desc;

    MesReminderNameEnum(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    /** The reminder of the operation key; null for another key. */
    public static MesReminderNameEnum valueByKey(String key) {
        for (MesReminderNameEnum reminder : values()) {
            // A null or unknown key matches no reminder and yields null.
            if (reminder.key.equals(key)) {
                return reminder;
            }
        }
        return null;
    }
}
