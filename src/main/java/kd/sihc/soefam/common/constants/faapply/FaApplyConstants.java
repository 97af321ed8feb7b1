package kd.sihc.soefam.common.constants.faapply;

/**
 * Keys of the foreign-affairs application forms.
 */
public interface FaApplyConstants {
}
