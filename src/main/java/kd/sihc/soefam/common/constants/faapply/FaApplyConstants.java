package kd.sihc.soefam.common.constants.faapply;

/**
 * Keys of the foreign-affairs application forms, shared by the plug-ins that implement this interface.
 */
public interface FaApplyConstants {
}
