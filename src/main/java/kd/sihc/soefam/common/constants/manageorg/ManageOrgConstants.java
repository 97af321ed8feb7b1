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
}
