package kd.sihc.soefam.common.enums;

/**
 * Filing status of a filing person (filingstatus of soefam_filpermanage).
 */
public enum FilingStatusEnum {

    /** 未备案 */
    UNREGISTERED("A"),

    /** 已备案 */
    RECORDED("B"),

    /** 待解除备案 */
    PEND_TERM_FILING("C"),

    /** 已解除备案 */
    CANCEL_FILING("D");

    /**
     * This is the code stored in filingstatus, A to D, in the order declared.
     */
    public final String code;

    FilingStatusEnum(String code) {
        this.code = code;
    }
}
