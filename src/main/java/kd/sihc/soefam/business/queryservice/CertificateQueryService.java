package kd.sihc.soefam.business.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Queries on certificates and their registrations.
 */
public class CertificateQueryService {

    /**
     * The pending return registrations (registerstate "0": the certificate is still to be returned) of the
     * person's certificates for the given applications.
     */
    public DynamicObject[] queryReturnRegByPersonIdAndFaIds(Long personId, List<Long> faIds) {
        QFilter filter = new QFilter("certificate.filperson.person.id", "=", personId);
        filter.and(new QFilter("faid", "in", faIds));
        filter.and(new QFilter("registerstate", "=", "0"));
        return new HRBaseServiceHelper("soefam_certreturnreg").loadDynamicObjectArray(filter.toArray());
    }
}
