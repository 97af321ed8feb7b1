package kd.sihc.soefam.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sihc.soefam.common.constants.manageorg.ManageOrgConstants;

/**
 * Queries on the foreign-affairs management ranges (soefam_manorgrange).
 */
public class ManageOrgRangeQueryService {

    /**
     * 按条件查询外事管理范围
     */
    public static DynamicObject[] getManOrgRangeByFilter(QFilter filter) {
        // The filter must not be null. Results come ordered by id.
        return BusinessDataServiceHelper.load(ManageOrgConstants.MANORGRANGE, null, filter.toArray(), "id");
    }

    /**
     * 干部业务（控制分类为干部）的外事管理范围
     *
     * @param containDisabled "1": every configured range, disabled ones included; "0": only the enabled ones
     * @param excludeId       a range to leave out, or null
     * @return the ranges with their managing organisations
     */
    public DynamicObject[] getOnBusManageOrgInfo(String containDisabled, Long excludeId) {
        QFilter filter = new QFilter("controlclass", "=", ManageOrgConstants.CONTROL_CLASS_CADRE);
        // Any value but "1", null included, keeps only enabled ranges.
        if (!"1".equals(containDisabled)) {
            filter.and(new QFilter("enable", "=", "1"));
        }
        if (excludeId != null) {
            // Lets a range being edited leave itself out of the result.
            filter.and(new QFilter("id", "!=", excludeId));
        }
        return getManOrgRangeByFilter(filter);
    }
}
