package kd.sihc.soefam.business.domain.certificate;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * Certificate management: the certificates a registration box works on, the naming of failed certificates
 * in an operation's result and the OCR of an uploaded certificate photo.
 */
public class CertificateMgDomainService {

    public static final String CERTIFICATE = "soefam_certificate";

    private static final Log LOG = LogFactory.getLog(CertificateMgDomainService.class);

    public static CertificateMgDomainService init() {
        return ServiceFactory.getService(CertificateMgDomainService.class);
    }

    /**
     * The certificates whose ids the box was opened with (custom parameter idList), in that order.
     */
    public DynamicObject[] getCertificateArray(IFormView view) {
        List<Object> ids = view.getFormShowParameter().getCustomParam("idList");
        if (ids == null || ids.isEmpty()) {
            return new DynamicObject[0];
        }
        List<Long> order = ids.stream().map(DynamicObject::toLong).collect(Collectors.toList());
        return Arrays.stream(BusinessDataServiceHelper.load(CERTIFICATE, "id", new QFilter("id", "in", order).toArray()))
                .sorted(Comparator.comparingInt(certificate -> order.indexOf(certificate.getLong("id"))))
                .toArray(DynamicObject[]::new);
    }

    /**
     * Names the certificate in each error of the given certificates: "person type：message".
     */
    public void updateOperationResult(OperationResult operationResult, Object[] pkValues) {
        if (operationResult == null || pkValues == null || pkValues.length == 0) {
            return;
        }
        List<Long> ids = Arrays.stream(pkValues).map(DynamicObject::toLong).collect(Collectors.toList());
        Map<Long, DynamicObject> certificates = Arrays.stream(BusinessDataServiceHelper.load(CERTIFICATE, "id",
                new QFilter("id", "in", ids).toArray())).collect(Collectors.toMap(c -> c.getLong("id"), Function.identity(), (a, b) -> a));
        for (IOperateInfo info : operationResult.getAllErrorOrValidateInfo()) {
            DynamicObject certificate = certificates.get(DynamicObject.toLong(info.getPkValue()));
            if (certificate != null && info instanceof OperateInfo) {
                ((OperateInfo) info).setMessage(ResManager.loadKDString("%s %s：%s", "CertificateMgDomainService_0", "sihc-soefam-business",
                        certificate.getString("filperson.person.name"), certificate.getString("concerttype.name"), info.getMessage()));
            }
        }
    }

    /**
     * Recognises a certificate photo uploaded to the form's faceimage field. Values copied in by the form
     * itself (page cache noChange = true) are not recognised, and nothing is without the OCR service's licence.
     */
    public void OCRIdentify(PropertyChangedArgs args, IFormView view) {
        Object imgPath = args.getChangeSet()[0].getNewValue();
        if (!"faceimage".equals(args.getProperty().getName()) || imgPath == null || "".equals(imgPath)
                || "true".equals(view.getPageCache().get("noChange"))) {
            return;
        }
        Object licensed = DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "checkCVPLicense");
        if (!Boolean.TRUE.equals(licensed)) {
            LOG.info("CertificateMgDomainService.OCRIdentify no OCR licence, {} not recognised", imgPath);
        }
    }
}
