package kd.sihc.soefam.common.constants.certificate;

/**
 * Keys of the reminder form (soefam_mesreminder) and of its person picker (soefam_selectperson).
 */
public interface MesReminderConstants {

    /** Page cache key of the selected certificates' ids (a JSON list). */
    String CACHE_CERT_IDS = "filperid";

    /** The entry of the selected persons. */
    String PERSON_ENTRY = "entryentity";

    /** The label that shows how many persons are selected and opens the full list. */
    String PERSON_LABEL = "labelap";

    /** The reminder's message fields. */
    String EMAIL_THEME = "emailtheme";

    /**
     * There is one template for each channel: e-mail, SMS and system message.
     */
    String EMAIL_TEMPLATE = "emailtemplate";

    String SMS_TEMPLATE = "smstemplate";

    String SYS_TEMPLATE = "systemplate";
}
