// Stand-in for the SDK's IFAApplicationMobService: the extension point of the mobile foreign-affairs applications.
package kd.sdk.sihc.soefam.extpoint;

public interface IFAApplicationMobService {

    /** Whether a bill opened from the workflow is checked for an in-progress application. */
    Boolean isCheckInTransitInWorkflow();
}
