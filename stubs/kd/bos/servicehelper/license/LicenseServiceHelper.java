// Stand-in for the host platform's licence service: every licence check refuses, whatever is asked.
package kd.bos.servicehelper.license;

import kd.bos.dataentity.resource.ResManager;

public class LicenseServiceHelper {

    /** Asks for licences to cover the given number of users of an app's entity: always refused. */
    public static LicenseCheckResult checkLicense(String appNumber, String entityNumber, long count) {
        return new LicenseCheckResult(false, ResManager.loadKDString("应用“%s”没有可用的许可，无法为%s个人员生效。",
                "LicenseServiceHelper_0", "bos-license", appNumber, count));
    }
}
