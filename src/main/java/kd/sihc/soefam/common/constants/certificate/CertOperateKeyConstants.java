package kd.sihc.soefam.common.constants.certificate;

/**
 * Keys of the reminder operations on certificates.
 */
public interface CertOperateKeyConstants {

    /** 入库提醒 */
    String INSTOREREMIN = "instoreremin";

    /** 领用提醒 */
    String RECREMAIN = "recremain";

    /** 归还提醒 */
    String RETURNREMAIN = "returnremain";

    /** 换发提醒 */
    String REPREMAIN = "repremain";

    /** 出库提醒 */
    String OUTREMAIN = "outremain";
}
