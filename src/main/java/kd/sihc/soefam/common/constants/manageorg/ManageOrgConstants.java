package kd.sihc.soefam.common.constants.manageorg;

/**
 * Keys of the management unit forms.
 */
public interface ManageOrgConstants {
}
