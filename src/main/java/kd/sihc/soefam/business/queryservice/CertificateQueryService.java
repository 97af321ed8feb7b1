package kd.sihc.soefam.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Queries on certificates and their registrations.
 */
public class CertificateQueryService {

    /**
     * The not-into-stock records of a certificate.
     */
    public DynamicObject[] queryCertNotInRegByCertId(Long certId) {
        return queryRegByCertId("soefam_certnotinreg", certId);
    }

    /**
     * The into-stock records of a certificate.
     */
    public DynamicObject[] queryCertInRegByCertId(Long certId) {
        return queryRegByCertId("soefam_certinreg", certId);
    }

    /**
     * The out-of-stock records of a certificate.
     */
    public DynamicObject[] queryCertOutRegByCertId(Long certId) {
        return queryRegByCertId("soefam_certoutreg", certId);
    }

    /**
     * The replacement records of a certificate.
     */
    public DynamicObject[] queryCertReplaceRegByCertId(Long certId) {
        return queryRegByCertId("soefam_certreplacereg", certId);
    }

    private DynamicObject[] queryRegByCertId(String regEntity, Long certId) {
        return BusinessDataServiceHelper.load(regEntity, "id,certificate,createtime,modifytime,modifier,remark",
                new QFilter("certificate", "=", certId).toArray());
    }
}
