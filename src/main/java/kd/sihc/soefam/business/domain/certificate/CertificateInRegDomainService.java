/*
 * Loads the certificates a stock-in registration box was opened with and finds each one's latest
 * stock-in record in soefam_certinreg. Loading the certificates is left to
 * CertificateMgDomainService, and getEffectiveData turns those certificates into one query on
 * their ids.
 */
package kd.sihc.soefam.business.domain.certificate;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * Registration of certificates into stock.
 */
public class CertificateInRegDomainService {

    public static final String CERT_IN_REG = "soefam_certinreg";

    public static CertificateInRegDomainService init() {
        return ServiceFactory.getService(CertificateInRegDomainService.class);
    }

    /**
     * The certificates the registration box was opened with.
     */
    public DynamicObject[] getCertificateArray(IFormView view) {
        return CertificateMgDomainService.init().getCertificateArray(view);
    }

    /**
     * Each certificate's latest stock-in record (latestrecord = '1', the newest one where several are), by
     * certificate id; certificates without one are left out.
     */
    public Map<Long, DynamicObject> getEffectiveData(DynamicObject[] certificateArray) {
        List<Long> ids = Arrays.stream(certificateArray).map(c -> c.getLong("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("certificate", "in", ids).and(new QFilter("latestrecord", "=", "1"));
        // Settles ties between several latestrecord = '1' rows. The later createtime wins, and a
        // null createtime sorts first, so a dated record beats an undated one. On equal times the
        // merge keeps the record loaded first.
        Comparator<DynamicObject> newest = Comparator.comparing(r -> r.getDate("createtime"),
                Comparator.nullsFirst(Comparator.<Date>naturalOrder()));
        // Only storagedate, remark and certificate are loaded, so callers can read just those
        // fields from the returned records. The map key is certificate.id.
        return Arrays.stream(BusinessDataServiceHelper.load(CERT_IN_REG, "storagedate,remark,certificate", filter.toArray()))
                .collect(Collectors.toMap(r -> r.getLong("certificate.id"), Function.identity(),
                        (a, b) -> newest.compare(a, b) >= 0 ? a : b));
    }
}
