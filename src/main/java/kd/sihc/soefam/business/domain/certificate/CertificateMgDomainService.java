package kd.sihc.soefam.business.domain.certificate;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sihc.soefam.business.application.service.certificate.CertificateApplicationService;
import kd.sihc.soefam.business.domain.faapply.FaApplyDomainService;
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
        // idList is set by buildParameter; a missing or empty list gives no certificates instead
        // of running the query.
        List<Object> ids = view.getFormShowParameter().getCustomParam("idList");
        if (ids == null || ids.isEmpty()) {
            return new DynamicObject[0];
        }
        // Each id becomes a Long so the in filter and indexOf below compare the same kind of value
        // as getLong("id").
        List<Long> order = ids.stream().map(DynamicObject::toLong).collect(Collectors.toList());
        // Rows are sorted back into idList order; with ids [7, 3] the certificate 7 comes first
        // whatever order the load gives.
        return Arrays.stream(BusinessDataServiceHelper.load(CERTIFICATE,
                "id,filperson,concerttype,storageplace,onfilenum,certinfo", new QFilter("id", "in", order).toArray()))
                .sorted(Comparator.comparingInt(certificate -> order.indexOf(certificate.getLong("id"))))
                .toArray(DynamicObject[]::new);
    }

    /**
     * Names the certificate in each error of the given certificates: "person type：message".
     */
    public void updateOperationResult(OperationResult operationResult, Object[] pkValues) {
        // Without a result or ids there is nothing to name, and the result is left as it is.
        if (operationResult == null || pkValues == null || pkValues.length == 0) {
            return;
        }
        List<Long> ids = Arrays.stream(pkValues).map(DynamicObject::toLong).collect(Collectors.toList());
        // The merge keeps the first of duplicate ids so toMap does not throw.
        Map<Long, DynamicObject> certificates = Arrays.stream(BusinessDataServiceHelper.load(CERTIFICATE, "id,filperson,concerttype",
                new QFilter("id", "in", ids).toArray())).collect(Collectors.toMap(c -> c.getLong("id"), Function.identity(), (a, b) -> a));
        for (IOperateInfo info : operationResult.getAllErrorOrValidateInfo()) {
            // Errors of records not among pkValues find no certificate and keep their message.
            DynamicObject certificate = certificates.get(DynamicObject.toLong(info.getPkValue()));
            // Only OperateInfo takes a new message; other IOperateInfo kinds are left as they are.
            if (certificate != null && info instanceof OperateInfo) {
                ((OperateInfo) info).setMessage(ResManager.loadKDString("%s %s：%s", "CertificateMgDomainService_0", "sihc-soefam-business",
                        certificate.getString("filperson.person.name"), certificate.getString("concerttype.name"), info.getMessage()));
            }
        }
    }

    /**
     * Recognises a certificate photo uploaded to the form's faceimage field into its registration fields. Values copied
     * in by the form itself (page cache noChange = true) are not recognised, and nothing is without the OCR service's
     * licence.
     */
    public void OCRIdentify(PropertyChangedArgs args, IFormView view) {
        // Only the first change of the set is read.
        Object imgPath = args.getChangeSet()[0].getNewValue();
        // A cleared image (null or empty path) is not recognised. Neither is a value set while
        // noChange is "true", so values copied in by the form do not start OCR.
        if (!"faceimage".equals(args.getProperty().getName()) || imgPath == null || "".equals(imgPath)
                || "true".equals(view.getPageCache().get("noChange"))) {
            return;
        }
        // Anything but Boolean.TRUE, null included, counts as unlicensed; this goes to the log and
        // is not shown to the user.
        Object licensed = DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "checkCVPLicense");
        if (!Boolean.TRUE.equals(licensed)) {
            LOG.info("CertificateMgDomainService.OCRIdentify no OCR licence, {} not recognised", imgPath);
            return;
        }
        // Shown before the OCR call and hidden in finally, so it also goes away when recognition
        // throws.
        view.showLoading(new LocaleString(ResManager.loadKDString("证照内容识别中，请稍候。", "CertificateSerPlugin_2", "sihc-soefam-formplugin")));
        try {
            JSONObject jsonObject = ServiceFactory.getService(CertificateApplicationService.class)
                    .getCertificateInfoByOCR(CERTIFICATE, String.valueOf(imgPath));
            // A null result and an exception show the user the same message.
            if (jsonObject == null) {
                view.showErrorNotification(ResManager.loadKDString("未识别到卡证信息，请确认文件中包含对应卡证。", "CertificateSerPlugin_3", "sihc-soefam-formplugin"));
            } else {
                // The term is two dates joined by "-" ("2020.01.01-2030.01.01"); any other shape leaves the dates.
                String[] split = jsonObject.getString("term").split("-");
                // A result without a term has already thrown at the split, so no field is set and
                // the catch shows the not-recognised message. The number is set whether or not the
                // term gives two dates.
                view.getModel().setValue("certnumberreg", jsonObject.getString("number"));
                // "2020.01.01-2030.01.01" splits into two parts: the sign date first, then the end
                // of validity.
                if (2 == split.length) {
                    view.getModel().setValue("signdatereg", HRDateTimeUtils.parseDate(split[0], "yyyy.MM.dd"));
                    view.getModel().setValue("pervaldatereg", HRDateTimeUtils.parseDate(split[1], "yyyy.MM.dd"));
                }
                view.getModel().setValue("signorgreg", jsonObject.getString("signorg"));
                view.getModel().setValue("signplacereg", jsonObject.getString("signplace"));
            }
        } catch (Exception e) {
            // The cause goes only to the log; the user sees the same message as for an empty
            // result.
            view.showErrorNotification(ResManager.loadKDString("未识别到卡证信息，请确认文件中包含对应卡证。", "CertificateSerPlugin_3", "sihc-soefam-formplugin"));
            LOG.error("CertificateMgDomainService.OCRIdentify error ", e);
        } finally {
            view.hideLoading();
        }
    }

    /** The columns that name a certificate: the filing person and the certificate type. */
    private static final List<String> LOCK_FIELDS = Arrays.asList("filperson.person.name", "concerttype.name");

    /** Application type (applyformtype) to the form of its bills: not going abroad, private and public trips. */
    private static final Map<String, String> APPLY_FORMS = new HashMap<>(4);

    static {
        // Keys are applyformtype values. Any other type has no form, and
        // showForeignApplicationForm then opens nothing.
        APPLY_FORMS.put("A", "soefam_notgacapply");
        APPLY_FORMS.put("B", "soefam_proutbapply");
        APPLY_FORMS.put("C", "soefam_onbusabroad");
    }

    /**
     * Locks the columns that name a certificate at the left of the list, where the list has them.
     */
    public void lockListField(BeforeCreateListColumnsArgs args) {
        // A field that is not a column of this list gives no column and is skipped.
        LOCK_FIELDS.stream().map(args::getListColumn).filter(Objects::nonNull).forEach(column -> column.setFixed(true));
    }

    /**
     * The certificates of the ids with the given properties and their id, narrowed by the filter where one is given.
     */
    public DynamicObject[] queryDynamicObjById(String properties, List<?> ids, QFilter filter) {
        QFilter idFilter = new QFilter("id", "in", ids);
        idFilter.and(filter);
        // id is always put in front: "recentfaid" loads "id,recentfaid", so properties must not
        // start with a comma.
        return BusinessDataServiceHelper.load(CERTIFICATE, "id," + properties, idFilter.toArray());
    }

    /**
     * The records of the entity that pass the filter, with the selected fields, by the value of the key field; of
     * records with the same key the first is kept.
     */
    public Map<Object, DynamicObject> queryValidData(String entity, QFilter filter, String selectFields, String keyField) {
        Map<Object, DynamicObject> records = new HashMap<>(16);
        // keyField is read from the selected fields, so it has to be among them. Of records
        // sharing a key, the first returned is kept.
        for (DynamicObject record : QueryServiceHelper.query(entity, selectFields, filter.toArray())) {
            records.putIfAbsent(record.get(keyField), record);
        }
        return records;
    }

    /**
     * The certificates that pass the filters, as flat rows of the selected fields.
     */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(CERTIFICATE, selectFields, filters);
    }

    /**
     * Shows the application type of the certificate's latest application.
     */
    public void setForeignApplicationData(PackageDataEvent pkd, Object pkValue, Map<Object, Long> certAndApplyMap,
                                          Map<Long, String> applyFormTypeMap) {
        Long applyId = certAndApplyMap.get(pkValue);
        // With no application for the certificate, or an application of no known type, the cell
        // keeps its value.
        if (applyId != null && applyFormTypeMap.get(applyId) != null) {
            pkd.setFormatValue(applyFormTypeMap.get(applyId));
        }
    }

    /** Shows the storage date of the certificate's latest stock-in record. */
    public void setWareHousingDateData(PackageDataEvent pkd, Object pkValue, Map<Object, DynamicObject> records, SimpleDateFormat format) {
        setDate(pkd, records.get(pkValue), "storagedate", format);
    }

    /** Shows the lend date of the certificate's latest lend record. */
    public void setReceiveDateData(PackageDataEvent pkd, Object pkValue, Map<Object, DynamicObject> records, SimpleDateFormat format) {
        setDate(pkd, records.get(pkValue), "lenddate", format);
    }

    /** Shows the return date of the certificate's latest return record. */
    public void setReturnDataData(PackageDataEvent pkd, Object pkValue, Map<Object, DynamicObject> records, SimpleDateFormat format) {
        setDate(pkd, records.get(pkValue), "returndate", format);
    }

    /** Shows the out date of the certificate's latest stock-out record. */
    public void setOutBoundDateData(PackageDataEvent pkd, Object pkValue, Map<Object, DynamicObject> records, SimpleDateFormat format) {
        setDate(pkd, records.get(pkValue), "outdate", format);
    }

    private void setDate(PackageDataEvent pkd, DynamicObject record, String dateField, SimpleDateFormat format) {
        // A missing record or an empty date leaves the cell as it is.
        if (record != null && record.getDate(dateField) != null) {
            pkd.setFormatValue(format.format(record.getDate(dateField)));
        }
    }

    /**
     * Opens the latest application of the list's current certificate in the form of its application type.
     */
    public void showForeignApplicationForm(IFormView view) {
        // The view must be a list view. Without a current row nothing opens.
        ListSelectedRow row = ((IListView) view).getCurrentSelectedRowInfo();
        DynamicObject[] certificates = row == null ? new DynamicObject[0]
                : queryDynamicObjById("recentfaid", Collections.singletonList(row.getPrimaryKeyValue()), null);
        // recentfaid 0 means the certificate has no latest application to open.
        if (certificates.length == 0 || certificates[0].getLong("recentfaid") == 0L) {
            return;
        }
        long applyId = certificates[0].getLong("recentfaid");
        // The application is loaded only for its form type; the bill then opens on applyId itself.
        DynamicObject[] applications = ServiceFactory.getService(FaApplyDomainService.class)
                .queryDynamicObjById("applyformtype", Collections.singletonList(applyId), null);
        // An application that does not load, or whose type is not A, B or C, opens nothing.
        String formId = applications.length == 0 ? null : APPLY_FORMS.get(applications[0].getString("applyformtype"));
        if (formId == null) {
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(applyId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * Opens the registration box of the form id modal on the certificates of the ids (idList); when it closes, the
     * plug-in hears CALLBACK_REFRESH.
     */
    public void buildParameter(FormShowParameter parameter, String formId, IListView listView, Object plugin, List<Object> ids) {
        parameter.setFormId(formId);
        // getCertificateArray reads this list back in the box, in this order.
        parameter.setCustomParam("idList", ids);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "CALLBACK_REFRESH"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        listView.showForm(parameter);
    }
}
