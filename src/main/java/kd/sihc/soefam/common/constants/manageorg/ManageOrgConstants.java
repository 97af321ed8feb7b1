package kd.sihc.soefam.common.constants.manageorg;

/**
 * Keys of the management unit forms.
 */
public interface ManageOrgConstants {

    /** The structure project that holds the managing organisations. */
    Long ID_MANAGEORG = 1010L;
}
