package kd.sihc.soefam.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sihc.soefam.common.enums.ForAffProcessStatusEnum;

/**
 * Queries on foreign-affairs applications.
 */
public class FaApplyQueryService {

    /**
     * The entity that every type of application is stored in.
     */
    public static final String FA_APPLICATION = "soefam_faapplication";

    /**
     * The person's in-progress application of that type (process status neither completed nor terminated),
     * other than the given bill, or null.
     */
    public DynamicObject isExistSameApplicant(Long personId, String applyFormType, Long excludeId) {
        QFilter filter = new QFilter("person.id", "=", personId);
        filter.and(new QFilter("applyformtype", "=", applyFormType));
        filter.and(new QFilter("processstatus", "not in", new String[]{ForAffProcessStatusEnum.STATUS_COMP.getKey(),
                ForAffProcessStatusEnum.STATUS_TERM.getKey()}));
        if (excludeId != null) {
            filter.and(new QFilter("id", "!=", excludeId));
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(FA_APPLICATION, "id,billno,auditstatus,creator", filter.toArray());
        return bills.length == 0 ? null : bills[0];
    }

    /**
     * The application of that bill number, or null.
     */
    public DynamicObject getFaBillByBillNo(String billNo) {
        if (billNo == null || billNo.isEmpty()) {
            return null;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(FA_APPLICATION, "id,billno",
                new QFilter[]{new QFilter("billno", "=", billNo)});
        return bills.length == 0 ? null : bills[0];
    }

    /**
     * The application of that id, or null.
     */
    public DynamicObject getFaBillById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, FA_APPLICATION);
    }
}
