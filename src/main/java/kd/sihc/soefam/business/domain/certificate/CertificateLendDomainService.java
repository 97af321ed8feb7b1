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
import kd.bos.servicehelper.license.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * Lending certificates out: the applications a certificate is lent for (its lend registrations,
 * soefam_certlentoutreg) and the licence a lend needs.
 */
public class CertificateLendDomainService {

    public static final String LENT_OUT_REG = "soefam_certlentoutreg";

    /** Newest registrations first. */
    static final String NEWEST_FIRST = "createtime desc,id desc";

    /**
     * Asks the host's licence service to cover the filing persons of the certificates in the box's entry;
     * when it refuses, the view shows why and the click is cancelled.
     */
    public void checkEffectLicense(IFormView view, BeforeClickEvent evt) {
        // Counts distinct filing persons, not certificates: three certificates of two persons ask
        // the licence to cover 2.
        long persons = view.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getLong("filpermanage.id")).distinct().count();
        LicenseCheckResult result = LicenseServiceHelper.checkLicense("soefam", "soefam_certificate", persons);
        if (!result.isPass()) {
            view.showErrorNotification(result.getMessage());
            // Cancelling the before-click stops the lend from going on.
            evt.setCancel(true);
        }
    }

    /**
     * The lend registrations of the certificate that name an application (faid), newest first.
     */
    public DynamicObject[] getFaidsByCertId(Long certId) {
        // A registration without an application has faid 0 and is dropped. The load order is kept,
        // so the first element is the newest.
        return Arrays.stream(BusinessDataServiceHelper.load(LENT_OUT_REG, "id,certificate,faid",
                new QFilter("certificate", "=", certId).toArray(), NEWEST_FIRST))
                .filter(reg -> reg.getLong("faid") != 0L).toArray(DynamicObject[]::new);
    }

    /**
     * Certificate id to the application of its newest lend registration, for the certificates that have one.
     */
    public Map<Long, Long> getnewFaidsByCertId(List<Long> certIds) {
        Map<Long, Long> faIds = new HashMap<>(certIds.size());
        for (DynamicObject reg : BusinessDataServiceHelper.load(LENT_OUT_REG, "id,certificate,faid",
                new QFilter("certificate", "in", certIds).toArray(), NEWEST_FIRST)) {
            // Rows come newest first, so putIfAbsent keeps each certificate's newest registration
            // that names an application. Registrations without one are skipped rather than taken
            // as the newest.
            if (reg.getLong("faid") != 0L) {
                faIds.putIfAbsent(reg.getLong("certificate.id"), reg.getLong("faid"));
            }
        }
        return faIds;
    }
}
