package kd.sihc.soefam.common.constants.filingsperson;

/**
 * Keys of the filing person forms.
 */
public interface FilPersonConstants {
}
