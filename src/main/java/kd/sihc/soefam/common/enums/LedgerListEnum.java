package kd.sihc.soefam.common.enums;

/**
 * The entries of the ledger list: the key of each entry and the report form it opens.
 */
public enum LedgerListEnum {

    /** 因私因公出国（境）证照档案登记表 */
    CERT_FILE_REG("1", "soefam_certfilereg"),

    /** 因私因公出国（境）证照使用情况明细表 */
    CERT_USAGE("2", "soefam_certusagetable");

    private final String key;

    private final String value;

    LedgerListEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * This is the number of the report form that opens for the entry.
     */
    public String getValue() {
        return value;
    }

    /**
     * The entry of the given key, or null when no entry has it.
     */
    public static LedgerListEnum valueByKey(String key) {
        for (LedgerListEnum item : values()) {
            // A null key never equals a stored key, so it yields null rather than an exception.
            if (item.key.equals(key)) {
                return item;
            }
        }
        return null;
    }
}
