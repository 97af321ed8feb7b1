/*
 * Maps each manage status of a certificate to the one-letter code stored in managestatus and its
 * display name; the registration confirm writes getKey() there.
 */
package kd.sihc.soefam.common.enums;

/**
 * Manage status of a certificate (soefam_certificate.managestatus).
 */
public enum CertManageStatusEnum {

    /** 保管 */
    STATUS_SAVE("A", "保管"),
    /** 待借出 */
    STATUS_TOLENTOUT("B", "待借出"),
    /** 待归还 */
    STATUS_TORETURN("C", "待归还");

    /**
     * The stored code, A to C in declaration order.
     */
    private final String key;

    private final String name;

    CertManageStatusEnum(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
