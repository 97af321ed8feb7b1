// Stand-in for the base-service app's HRCSRpcConstants: the keys it asks the HR control strategy (hrcs) with.
package kd.sihc.soebs.common.constants.rpc;

public interface HRCSRpcConstants {

    /** The business type of the foreign-affairs business, whose HR business unit an org belongs to. */
    Long BIZ_TYPE = 1090L;

    /** The business object type the HR business units are looked up for. */
    String BIZ_OBJ_TYPE = "soefam_faapplication";
}
