package kd.sihc.soefam.business.domain.faapply;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Go-abroad applications (soefam_faapplication).
 */
public class FaApplyDomainService {

    public static final String FA_APPLICATION = "soefam_faapplication";

    /**
     * The applications of the ids with the given properties and their id, narrowed by the filter where one is given.
     */
    public DynamicObject[] queryDynamicObjById(String properties, List<?> ids, QFilter filter) {
        QFilter idFilter = new QFilter("id", "in", ids);
        idFilter.and(filter);
        return BusinessDataServiceHelper.load(FA_APPLICATION, "id," + properties, idFilter.toArray());
    }
}
