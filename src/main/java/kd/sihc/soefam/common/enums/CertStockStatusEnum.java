/*
 * Maps each stock status of a certificate to the one-letter code stored in stockstatus and its
 * display name; stock registration confirms write getKey() there.
 */
package kd.sihc.soefam.common.enums;

/**
 * Stock status of a certificate (soefam_certificate.stockstatus).
 */
public enum CertStockStatusEnum {

    /** 未入库 */
    STATUS_NOTIN("A", "未入库"),
    /** 在库 */
    STATUS_IN("B", "在库"),
    /** 待出库 */
    STATUS_TOOUT("C", "待出库"),
    /** 已出库 */
    STATUS_OUT("D", "已出库");

    /**
     * The stored code, A to D in declaration order; the name is a fixed label.
     */
    private final String key;

    private final String name;

    CertStockStatusEnum(String key, String name) {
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
