/*
 * Edits one stored certificate record through a form that can fill its fields from an uploaded
 * permit image by OCR. customEvent loads the record named by an app-cache fid onto the model.
 * propertyChanged runs OCR when faceimage changes and derives effectivestatus from pervaldate. The
 * page-cache flag "noChange" is shared by these two handlers so that an image loaded from storage
 * does not trigger OCR. preAfterDoOperation sets the operation key to savedonothing;
 * afterDoOperation then copies the model values onto the stored record, writes it through the
 * domain service and refreshes the opening page.
 */
package kd.sihc.soefam.formplugin.web.certificate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sihc.soebs.business.form.SoeAbstractFormPlugin;
import kd.sihc.soebs.business.form.events.BeforeCheckAuthorEventArgs;
import kd.sihc.soebs.business.form.events.PreAfterDoOperationEventArgs;
import kd.sihc.soefam.business.application.service.certificate.CertificateApplicationService;
import kd.sihc.soefam.business.domain.certificate.CertificateDomainService;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.certificate.CertificateConstants;
import kd.sihc.soefam.common.constants.ocr.OcrParamConstants;

/**
 * The implemented interfaces are used here only as sources of constants.
 */
public class CertificateSerPlugin extends SoeAbstractFormPlugin implements OcrParamConstants, CertificateConstants {
    private static final CertificateApplicationService CERTIFICATE_APPLICATION_SERVICE =
            ServiceFactory.getService(CertificateApplicationService.class);
    /**
     * Custom event key that makes this form reload its record from the cache.
     */
    public static final String SLIDE_MOTION = "afterShowSlideBill";
    private static final CertificateQueryService CERTIFICATE_QUERY_SERVICE =
            ServiceFactory.getService(CertificateQueryService.class);

    private static final CertificateDomainService DOMAIN_SERVICE =
            ServiceFactory.getService(CertificateDomainService.class);
    private static final Log LOG = LogFactory.getLog(CertificateSerPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // The caption is set before the form opens, so the client shows the localized title from
        // the start.
        String titleName = ResManager.loadKDString("证照信息", "CertificateSerPlugin_0", "sihc-soefam-formplugin");
        args.getFormShowParameter().setCaption(titleName);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The label tells users that the OCR handles the mainland travel permits for Hong
        // Kong/Macau and for Taiwan, with jpg, png or jpeg files.
        Label label = this.getControl("labconcerttype");
        String labName =
            ResManager.loadKDString("支持中华人民共和国往来港澳通行证、中华人民共和国往来台湾通行证的文本内容识别，上传证照后将自动填充页面信息，支持格式：jpg/png/jpeg。", "CertificateSerPlugin_6", "sihc-soefam-formplugin");
        label.setText(labName);
    }

    @Override
    public void customEvent(CustomEventArgs args) {

        // Reloads the record whose fid the opening page stored in the editinfo app cache under its
        // page id and copies its fields onto this form after the refresh.
        if (SLIDE_MOTION.equals(args.getKey())) {
            this.getView().invokeOperation("refresh");
            IAppCache iAppCache = AppCache.get("cache_soefam_editinfo");
            // The key is the parent page id followed by "fid", so each opening page has its own
            // entry and this form reads the one belonging to its parent.
            Long fid = iAppCache.get(this.getView().getFormShowParameter().getParentPageId() + "fid", Long.class);
            DynamicObject dynamicObject = CERTIFICATE_QUERY_SERVICE.queryCertInfoByFid(fid);
            // Storing fid as the model id is what lets afterDoOperation find the same record again
            // on save.
            this.getView().getModel().setValue("id", fid);
            this.getView().getModel().setValue("certnumber", dynamicObject.getString("certnumber"));
            this.getView().getModel().setValue("effectivestatus", dynamicObject.getString("effectivestatus"));
            this.getView().getModel().setValue("signdate", dynamicObject.getDate("signdate"));
            this.getView().getModel().setValue("pervaldate", dynamicObject.getDate("pervaldate"));
            this.getView().getModel().setValue("signorg", dynamicObject.getString("signorg"));
            this.getView().getModel().setValue("signplace", dynamicObject.getString("signplace"));
            this.getView().getModel().setValue("remarks", dynamicObject.getString("remarks"));
            this.getView().getModel().setValue("certificate", dynamicObject.getDynamicObject("certificate"));
            String imgPath = dynamicObject.getString("faceimage");
            if (imgPath != null && !imgPath.equals("")) {
                // The flag is raised only for the duration of this setValue, so propertyChanged
                // skips OCR on a stored image; it is reset to "false" so that a later user upload
                // is recognized again.
                this.getPageCache().put("noChange", "true");
                this.getView().getModel().setValue("faceimage", imgPath);
                this.getPageCache().put("noChange", "false");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        // Only the first entry of the change set is read, so the new value comes from one row.
        ChangeData changeData = args.getChangeSet()[0];
        Object imgPath = changeData.getNewValue();
        // 使用ai服务
        if (StringUtils.equals("faceimage", name) && imgPath != null && !"true".equals(this.getPageCache().get("noChange"))) {
            // The result is cast to Boolean and unboxed; when it is false no OCR runs and the
            // fields stay unchanged.
            Boolean result = (Boolean) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "checkCVPLicense");
            if (result) {
                getView()
                    .showLoading(new LocaleString(ResManager.loadKDString("证照内容识别中，请稍候。", "CertificateSerPlugin_2", "sihc-soefam-formplugin")));
                try {
                    // The image path is passed as text together with the certificate entity key
                    // that selects the recognition template.
                    JSONObject jsonObject = CERTIFICATE_APPLICATION_SERVICE.getCertificateInfoByOCR("soefam_certificate", String.valueOf(imgPath));
                    if (jsonObject == null) {
                        getView()
                            .showErrorNotification(ResManager.loadKDString("未识别到卡证信息，请确认文件中包含对应卡证。", "CertificateSerPlugin_3", "sihc-soefam-formplugin"));
                    } else {
                        String term = jsonObject.getString("term");
                        // Term is expected as two dotted dates joined by a hyphen; the first
                        // becomes signdate and the second pervaldate.
                        String[] split = term.split("-");
                        this.getView().getModel().setValue("certnumber", jsonObject.getString("number"));
                        // Any other number of parts leaves both dates as they were, while the
                        // number, organization and place are still filled.
                        if (2 == split.length) {
                            this.getView().getModel().setValue("signdate", HRDateTimeUtils.parseDate(split[0], "yyyy.MM.dd"));
                            this.getView().getModel().setValue("pervaldate", HRDateTimeUtils.parseDate(split[1], "yyyy.MM.dd"));
                        }
                        this.getView().getModel().setValue("signorg", jsonObject.getString("signorg"));
                        this.getView().getModel().setValue("signplace", jsonObject.getString("signplace"));
                    }
                } catch (Exception e) {
                    getView()
                        .showErrorNotification(ResManager.loadKDString("未识别到卡证信息，请确认文件中包含对应卡证。", "CertificateSerPlugin_3", "sihc-soefam-formplugin"));
                    LOG.error("CertificateSerPlugin.propertyChanged error ", e);
                } finally {
                    getView().hideLoading();
                }
            }

        } else if (StringUtils.equals("pervaldate", name)) {
            Object perValDate = this.getView().getModel().getDataEntity().get("pervaldate");
            if (!ObjectUtils.isEmpty(perValDate)) {
                // Both dates are formatted as yyyy-MM-dd, so the string order matches the calendar
                // order.
                String currentDate = HRDateTimeUtils.format(new Date(), "yyyy-MM-dd");
                String perVal =
                    HRDateTimeUtils.format(this.getView().getModel().getDataEntity().getDate("pervaldate"), "yyyy-MM-dd");

                // A positive comparison means today is after the expiry day, so the status becomes
                // "0"; on the expiry day itself the comparison is zero and the status becomes "1".
                if (currentDate.compareTo(perVal) >= 1) {
                    this.getView().getModel().setValue("effectivestatus", "0");
                } else {
                    this.getView().getModel().setValue("effectivestatus", "1");
                }
            } else {
                // When the validity date is cleared, the status is cleared too rather than left
                // stale.
                this.getView().getModel().setValue("effectivestatus", "");
            }

        }
    }

    @Override
    public void beforeCheckAuthor(BeforeCheckAuthorEventArgs eventArgs) {
        super.beforeCheckAuthor(eventArgs);
        // The precheck is checked as an edit permission on soefam_certificate against the linked
        // certificate id.
        if ("sihc_precheck".equals(eventArgs.getOption().getOperateKey())) {
            eventArgs.setOperationKey("edit");
            eventArgs.setEntityNumber("soefam_certificate");
            DynamicObject dataEntity = this.getView().getModel().getDataEntity();
            DynamicObject certificate = dataEntity.getDynamicObject("certificate");
            List<Long> certificateIdList = new ArrayList<Long>(1);
            if (certificate != null) {
                certificateIdList.add(certificate.getLong("id"));
            }
            // When no certificate is linked, the id array is empty.
            eventArgs.setIds(certificateIdList.toArray());
        }
    }

    @Override
    public void preAfterDoOperation(PreAfterDoOperationEventArgs preAfterDoOperationEventArgs) {
        super.preAfterDoOperation(preAfterDoOperationEventArgs);
        // This runs for every operation, not just one key.
        preAfterDoOperationEventArgs.setOperationKey("savedonothing");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // The write-back happens only for a successful savedonothing operation.
        if (operationResult != null && operationResult.isSuccess()) {
            if ("savedonothing".equals(operateKey)) {
                // The id was set by customEvent when the record was loaded.
                Long fid = (Long) getModel().getValue("id");
                // The stored record is loaded fresh and only these fields are overwritten, so its
                // other fields keep their stored values.
                DynamicObject dynamicObject = CERTIFICATE_QUERY_SERVICE.queryCertInfoByFid(fid);
                dynamicObject.set("certnumber", getModel().getValue("certnumber"));
                dynamicObject.set("signdate", getModel().getValue("signdate"));
                dynamicObject.set("pervaldate", getModel().getValue("pervaldate"));
                // The multilingual fields are reduced to their value for the current locale before
                // being set on the record.
                dynamicObject.set("signorg", ((OrmLocaleValue) getModel().getValue("signorg")).getLocaleValue());
                dynamicObject.set("signplace", ((OrmLocaleValue) getModel().getValue("signplace")).getLocaleValue());
                dynamicObject.set("remarks", ((OrmLocaleValue) getModel().getValue("remarks")).getLocaleValue());
                dynamicObject.set("faceimage", getModel().getValue("faceimage"));
                // The domain service takes an array, and here it holds this single record.
                DOMAIN_SERVICE.updateCertInfo(new DynamicObject[]{dynamicObject});
                // The opening list, while it is still open, is refreshed so it shows the saved
                // values.
                String pageId = this.getView().getFormShowParameter().getParentPageId();
                IFormView view = this.getView().getView(pageId);
                if (view != null) {
                    view.invokeOperation("refresh");
                    this.getView().sendFormAction(view);
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CertificateSerPlugin_4", "sihc-soefam-formplugin"));
            }
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // Marking the model unchanged lets the form close without a prompt about unsaved data, and
        // the opening page, while it is still open, is refreshed on every close, saved or not.
        this.getView().getModel().setDataChanged(false);
        // The same parent lookup as in afterDoOperation; a null view means the opening page is no
        // longer available.
        String pageId = this.getView().getFormShowParameter().getParentPageId();
        IFormView view = this.getView().getView(pageId);
        if (view != null) {
            view.invokeOperation("refresh");
            this.getView().sendFormAction(view);
        }
    }
}
