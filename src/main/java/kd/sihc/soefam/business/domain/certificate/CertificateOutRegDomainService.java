package kd.sihc.soefam.business.domain.certificate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * Registration of certificates out of stock.
 */
public class CertificateOutRegDomainService {

    /**
     * Obtained through ServiceFactory like the other domain services.
     */
    public static CertificateOutRegDomainService init() {
        return ServiceFactory.getService(CertificateOutRegDomainService.class);
    }

    /**
     * The certificates the registration box was opened with.
     */
    public DynamicObject[] getCertificateArray(IFormView view) {
        // Delegates to certificate management, so the certificates come in idList order, as in the
        // other boxes.
        return CertificateMgDomainService.init().getCertificateArray(view);
    }
}
