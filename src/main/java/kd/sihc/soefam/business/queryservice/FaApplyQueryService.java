package kd.sihc.soefam.business.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Queries on foreign-affairs applications.
 */
public class FaApplyQueryService {

    /**
     * The applications (of every form type) with the given ids.
     */
    public DynamicObject[] getFaBillByIdList(List<Long> ids) {
        return new HRBaseServiceHelper("soefam_faapplication").loadDynamicObjectArray(new QFilter("id", "in", ids).toArray());
    }
}
