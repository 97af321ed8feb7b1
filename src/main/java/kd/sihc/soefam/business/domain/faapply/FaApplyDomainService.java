package kd.sihc.soefam.business.domain.faapply;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;

/**
 * Foreign-affairs applications of every form type, read from their shared entity.
 */
public class FaApplyDomainService {

    /**
     * The applications with those ids that also meet the other filter (none where it is null).
     */
    public DynamicObject[] queryDynamicObjById(String properties, List<Long> ids, QFilter otherFilter) {
        QFilter filter = new QFilter("id", "in", ids).and(otherFilter);
        return BusinessDataServiceHelper.load(FaApplyQueryService.FA_APPLICATION, properties, filter.toArray());
    }
}
