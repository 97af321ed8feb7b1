package kd.sihc.soefam.common.constants.manageorg;

/**
 * Keys of the management unit forms.
 */
public interface ManageOrgConstants {

    /** The structure project that holds the managing organisations. */
    Long ID_MANAGEORG = 1010L;

    /** 外事管理范围 */
    String MANORGRANGE = "soefam_manorgrange";

    /** 控制分类：全部 */
    String CONTROL_CLASS_ALL = "2";

    /** 行政组织 */
    String ADMINORG = "haos_adminorghr";

    /** 行政组织所属的架构方案（adminorg, structproject） */
    String ADMINORG_STRUCT = "haos_adminorgstruct";

    /** 控制分类：干部 */
    String CONTROL_CLASS_CADRE = "1";

    /** 控制分类：非干部（按组织） */
    String CONTROL_CLASS_ORG = "0";
}
