/*
 * Persists certificate and certificate-information records: both methods pass their whole array to
 * SaveServiceHelper.save unchanged, with no checks of their own.
 */
package kd.sihc.soefam.business.domain.certificate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * Writes certificates (soefam_certificate) and their certificate information (soefam_certinfo).
 */
public class CertificateDomainService {

    public void saveCertificate(DynamicObject[] certificates) {
        SaveServiceHelper.save(certificates);
    }

    public void updateCertInfo(DynamicObject[] certInfos) {
        SaveServiceHelper.save(certInfos);
    }
}
