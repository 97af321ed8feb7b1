package kd.sihc.soefam.common.constants.filingsperson;

/**
 * Keys of the filing person lists: the record entity, its list types and the lists' forms.
 */
public interface FilPersonListConstants {

    /** 备案人员：the entity of every filing person record, whichever list shows it */
    String FILPERMANAGE = "soefam_filpermanage";

    /** 待进入名单 */
    String FILPERLIST = "soefam_filperlist";

    /** 待退出名单 */
    String FILINGPERPENTER = "soefam_filingperpenter";

    /** 备案人员类别 */
    String RECPERSONTYPE = "soefam_recpersontype";

    /** 员工 */
    String EMPLOYEE = "hrpi_employee";

    /** 名单类型：备案人员 */
    String LIST_TYPE_FILED = "0";

    /** 名单类型：待进入 */
    String LIST_TYPE_ENTER = "1";

    /** 名单类型：待退出 */
    String LIST_TYPE_EXIT = "2";

    /** 名单类型：已退出备案 */
    String LIST_TYPE_EXITED = "3";
}
