package kd.sihc.soefam.business.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Queries on certificate types (soefam_concerttype).
 */
public class ConCertTypeQueryService {

    /**
     * The certificate types of those ids, in the order of their numbers.
     */
    public static DynamicObject[] getSortedConCertTypesByIds(List<Long> ids) {
        // Sorted by number ascending, so the order does not depend on the order of the ids.
        return BusinessDataServiceHelper.load("soefam_concerttype", "id,number,name",
                new QFilter[]{new QFilter("id", "in", ids)}, "number asc");
    }
}
