// Stand-in for the base-service app's ManageOrgService: the cadre managing organisations it keeps (soebs_manageorg).
package kd.sihc.soebs.business.domain.manageorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ManageOrgService {

    public static final String MANAGE_ORG = "soebs_manageorg";

    /** The cadre managing organisation of the given id, or null where the base app keeps none. */
    public DynamicObject getManageOrgById(long manageOrgId) {
        return BusinessDataServiceHelper.loadSingle(manageOrgId, MANAGE_ORG);
    }
}
