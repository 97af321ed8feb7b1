package kd.sihc.soefam.business.domain.certificate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * Registration of certificates not into stock.
 */
public class CertificateNotInRegDomainService {

    /**
     * Obtained through ServiceFactory like the other domain services.
     */
    public static CertificateNotInRegDomainService init() {
        return ServiceFactory.getService(CertificateNotInRegDomainService.class);
    }

    /**
     * The certificates the registration box was opened with.
     */
    public DynamicObject[] getCertificateArray(IFormView view) {
        // Delegates to certificate management, so this box sees the idList certificates in the
        // same order as the others.
        return CertificateMgDomainService.init().getCertificateArray(view);
    }
}
