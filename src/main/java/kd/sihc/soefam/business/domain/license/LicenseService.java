package kd.sihc.soefam.business.domain.license;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.sihc.soefam.common.constants.filingsperson.FilPersonListConstants;

/**
 * The product licence of the filing persons: how many persons may be filed.
 */
public class LicenseService {

    /**
     * Asks the host's licence service to cover the filed persons together with those waiting to enter. When it
     * refuses, the view shows why and the number is over the licence.
     */
    public boolean isOverLicenseNum(IFormView view, String entityNumber) {
        // Counts the persons on the filed, to-exit and to-enter lists together. Only the ids are
        // read, since only the row count is used.
        long count = QueryServiceHelper.query(FilPersonListConstants.FILPERMANAGE, "id",
            new QFilter("listtype", "in", new String[]{FilPersonListConstants.LIST_TYPE_FILED,
                FilPersonListConstants.LIST_TYPE_EXIT, FilPersonListConstants.LIST_TYPE_ENTER}).toArray()).size();
        LicenseCheckResult result = LicenseServiceHelper.checkLicense("soefam", entityNumber, count);
        if (!result.isPass()) {
            view.showErrorNotification(result.getMessage());
        }
        // True means over the licence, and by then the notification has already been shown.
        return !result.isPass();
    }
}
