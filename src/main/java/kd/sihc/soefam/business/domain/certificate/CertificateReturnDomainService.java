package kd.sihc.soefam.business.domain.certificate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * Returning lent certificates: the applications a certificate is to be returned for (its return
 * registrations, soefam_certreturnreg) and the licence a return needs.
 */
public class CertificateReturnDomainService {

    public static final String RETURN_REG = "soefam_certreturnreg";

    /**
     * The same licence check as a lend: the host's licence service must cover the box's filing persons.
     */
    public void checkEffectLicense(IFormView view, BeforeClickEvent evt) {
        // Counts the distinct filing persons of the entry, as a lend does. When the licence is
        // refused, the click is cancelled.
        ServiceFactory.getService(CertificateLendDomainService.class).checkEffectLicense(view, evt);
    }

    /**
     * The return registrations of the certificate that name an application (faid), newest first.
     */
    public DynamicObject[] getFaidsByCertId(Long certId) {
        // Uses the lend registrations' newest-first order. Registrations with faid 0 name no
        // application and are dropped.
        return Arrays.stream(BusinessDataServiceHelper.load(RETURN_REG, "id,certificate,faid",
                new QFilter("certificate", "=", certId).toArray(), CertificateLendDomainService.NEWEST_FIRST))
                .filter(reg -> reg.getLong("faid") != 0L).toArray(DynamicObject[]::new);
    }

    /**
     * Certificate id to its newest return registration that names an application.
     */
    public Map<Long, DynamicObject> getnewFaidsByCertId(List<Long> certIds) {
        Map<Long, DynamicObject> regs = new HashMap<>(certIds.size());
        for (DynamicObject reg : BusinessDataServiceHelper.load(RETURN_REG, "id,certificate,faid",
                new QFilter("certificate", "in", certIds).toArray(), CertificateLendDomainService.NEWEST_FIRST)) {
            // Rows come newest first and putIfAbsent keeps the first, so each certificate gets its
            // newest registration that names an application. Unlike the lend side, the whole
            // registration is kept, not just its faid.
            if (reg.getLong("faid") != 0L) {
                regs.putIfAbsent(reg.getLong("certificate.id"), reg);
            }
        }
        return regs;
    }
}
