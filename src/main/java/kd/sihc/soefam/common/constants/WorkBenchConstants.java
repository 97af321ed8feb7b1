package kd.sihc.soefam.common.constants;

/**
 * Keys of the workbench cards.
 */
public interface WorkBenchConstants {

    /** Prefix of a card's count control; the card index follows. */
    String FLEX_NUM = "flexnum";

    /** Prefix of a card's count label and of the page-cache entry holding its count; the card index follows. */
    String LABEL_NUM = "label_num";

    /** The refresh control of a card. */
    String REFRESH = "refreshap";

    /** The controls a count card listens to: its count controls and its refresh control. */
    String[] CLICK_KEYS = {FLEX_NUM + 0, FLEX_NUM + 1, FLEX_NUM + 2, REFRESH};

    /** Prefix of a detail label of the applications pie; the application type (lower case) follows. */
    String LABEL_APPLY = "labelap";

    /** Prefix of a detail label of the certificates pie; the control class follows. */
    String LABEL_CERT = "labelcer";

    /** The "query" permission item. */
    String QUERY_PERM_ITEM = "47150e89000000ac";
}
