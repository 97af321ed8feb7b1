package kd.sihc.soefam.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Not-going-abroad applications (apply form type "A").
 */
public class NotGACApplyDomainService {

    /**
     * The stored application, or null.
     */
    public static DynamicObject getNotGACApplyBill(Long pkId) {
        // Both application kinds are stored in FA_APPLICATION, so any id of that entity loads
        // here.
        return BusinessDataServiceHelper.loadSingle(pkId, FaApplyQueryService.FA_APPLICATION);
    }
}
