/*
 * Drives the mobile form for a private outbound travel application: it stops a person from opening
 * a second active application, fills person, contact and material data as fields change, and
 * routes to a view or feedback page after save and submit. preOpenForm and beforeBindData both ask
 * the same extension point whether to check for in-transit bills. When preOpenForm swaps in an
 * existing bill it sets the custom param isSkipPage, and beforeBindData reads that flag to decide
 * whether to exclude the current id from its duplicate search. On close, auto-filled fields lose
 * their business-changed flags, and the reserved bill number is recycled if the bill was never
 * stored.
 */
package kd.sihc.soefam.formplugin.mobile.proutbapply;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.sihc.soefam.extpoint.IFAApplicationMobService;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.business.formservice.CodeRuleService;
import kd.sihc.soefam.business.formservice.ForApplyFormService;
import kd.sihc.soefam.business.formservice.faapplication.FAApplicationService;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

import org.apache.commons.collections.CollectionUtils;

/**
 * Registers itself in registerListener as both the upload and the mark listener of the attachment
 * panel, so afterRemove and mark below run for that panel.
 */
public class PROutBApplyMobPlugin extends AbstractMobBillPlugIn implements UploadListener, AttachmentMarkListener {
    /**
     * Static, so one instance of each service is shared by every form instance of this plugin.
     */
    private static final FaApplyQueryService FA_APPLY_QUERY_SERVICE =
        ServiceFactory.getService(FaApplyQueryService.class);
    private static final ForApplyFormService FOR_APPLY_FORM_SERVICE =
        ServiceFactory.getService(ForApplyFormService.class);

    private static final Log LOGGER = LogFactory.getLog(PROutBApplyMobPlugin.class);
    /**
     * 关闭时不视为业务变更的字段
     */
    public static final String[] UN_CHANGED_PROPS =
        new String[] {"name", "number", "gender", "birthday", "politicalstatus", "nativeplace", "company", "adminorg",
        "position", "admorg", "person", "filpermanage", "recpersontype", "person", "filpermanage_id",
        "recpersontype_id", "company_id", "adminorg_id", "position_id", "admorg_id", "person_id", "org", "depemp",
        "billno", "org_id", "depemp_id"};

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        super.beforeClosed(beforeClosedEvent);
        beforeClosedEvent.setSkipNoField(true);
        // getDataEntity(true) includes entry rows, which setEntryNotChanged walks for the two
        // entries below.
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DataEntityState dataEntityState = dynamicObject.getDataEntityState();
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        // Names that the entity type lacks come back empty from properties.get and are skipped, so
        // the array may list fields that some forms do not have.
        for (String unChangedProp : UN_CHANGED_PROPS) {
            IDataEntityProperty iDataEntityProperty = properties.get(unChangedProp);
            if (!HRObjectUtils.isEmpty(iDataEntityProperty)) {
                dataEntityState.setBizChanged(iDataEntityProperty.getOrdinal(), false);
            }
        }
        // The recipient only counts as a user change when the receive method is "1", the one case
        // where propertyChanged loads contact info instead of clearing it.
        String certRecMethod = dynamicObject.getString("certrecmethod");
        if (!"1".equals(certRecMethod)) {
            IDataEntityProperty iDataEntityProperty = properties.get("recipient");
            if (!HRObjectUtils.isEmpty(iDataEntityProperty)) {
                dataEntityState.setBizChanged(iDataEntityProperty.getOrdinal(), false);
            }
        }
        // 处理随行人员分录
        FAApplicationService.setEntryNotChanged(dynamicObject, "vispersonentity");
        // 处理证明材料分录
        FAApplicationService.setEntryNotChanged(dynamicObject, "famaterialentity");
        // Writes the reset flags into the page cache so that the close check run after this event
        // sees them.
        this.getModel().updateCache();
        // 单据未保存时回收编码
        DynamicObject faBill = FA_APPLY_QUERY_SERVICE.getFaBillByBillNo((String)this.getModel().getValue("billno"));
        // A null lookup means no stored bill carries this number yet, so the number reserved by
        // the coding rule is handed back; a saved bill keeps its number.
        if (faBill == null) {
            CodeRuleService.recycleNumber("soefam_proutbapply", (String)this.getModel().getValue("billno"));
        }
    }

    /**
     * Without these two registrations afterRemove and mark would never be called.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanel");
        attachmentPanel.addUploadListener(this);
        attachmentPanel.addMarkListener(this);
    }

    /**
     * Checks page permission, then for a new bill looks for another bill of the same person, and
     * may reopen that bill in view status instead of creating a new one.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        final String pageName =
            ResManager.loadKDString("因私出国（境）申请", "PROutBApplyMobViewPlugin_2", "sihc-soefam-formplugin", new Object[0]);
        // 权限校验 参数：args,权限字段,页面名称
        FOR_APPLY_FORM_SERVICE.queryPermission(args, "soefam_proutbapply_self", pageName);

        // 扩展点 是否校验流程在途申请单
        HRPluginProxy<IFAApplicationMobService> pluginProxy = HRPlugInProxyFactory
            .create(null, IFAApplicationMobService.class,
                "kd.sdk.sihc.soefam.extpoint.IFAApplicationMobService#isCheckInTransitInWorkflow", null);

        // The lambda returns TRUE when it is handed a null service, so in that case the in-transit
        // check stays on.
        List<Boolean> booleans = pluginProxy.callReplace(service -> {
            IFAApplicationMobService mobService = service;
            if (mobService != null) {
                return mobService.isCheckInTransitInWorkflow();
            }
            return Boolean.TRUE;
        });

        // The check is skipped only when the form is opened from app "wf" and the first extension
        // result is false; any other app, or an empty result list, keeps the check.
        if ("wf".equals(args.getFormShowParameter().getAppId()) && !CollectionUtils.isEmpty(booleans)
            && !booleans.get(0)) {
            LOGGER.info("Not verifying in transit in workflow");
        } else {
            MobileBillShowParameter mobileBillShowParameter = (MobileBillShowParameter)args.getFormShowParameter();
            Object pkId = mobileBillShowParameter.getPkId();

            // Only a new bill (no pkId) is redirected; opening an existing bill is left alone.
            if (pkId == null) {
                Map<String, Object> personModel = HrmpExternalService.getPersonModelId();
                boolean isSuccess = (Boolean)personModel.get("success");
                if (isSuccess) {
                    Map<String, Long> data = (Map<String, Long>)personModel.get("data");
                    Long personId = data.get("person");
                    DynamicObject sameApplicantBill =
                        FA_APPLY_QUERY_SERVICE.isExistSameApplicant(personId, "B", null);
                    // The redirect needs a different form id from soefam_proutbapply, audit status
                    // "A" and the current user as creator; in any other case the new bill opens as
                    // requested.
                    if (null != sameApplicantBill && !"soefam_proutbapply".equals(args.getFormShowParameter().getFormId())
                        && "A".equals(sameApplicantBill.getString("auditstatus"))
                        && sameApplicantBill.getLong("creator.id") == UserServiceHelper.getCurrentUserId()) {
                        // 相同申请人的单据处于状态A且由当前用户创建,直接以查看状态打开该单据
                        mobileBillShowParameter.setPkId(sameApplicantBill.getLong("id"));
                        mobileBillShowParameter.setStatus(OperationStatus.VIEW);
                        // Read by beforeBindData: with this flag it searches without excluding the
                        // opened id, finds that same bill again and shows its view page.
                        mobileBillShowParameter.setCustomParam("isSkipPage", "true");
                    }
                }
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 扩展点 是否校验流程在途申请单
        HRPluginProxy<IFAApplicationMobService> pluginProxy = HRPlugInProxyFactory
            .create(null, IFAApplicationMobService.class,
                "kd.sdk.sihc.soefam.extpoint.IFAApplicationMobService#isCheckInTransitInWorkflow", null);

        List<Boolean> booleans = pluginProxy.callReplace(service -> {
            IFAApplicationMobService mobService = service;
            if (mobService != null) {
                return mobService.isCheckInTransitInWorkflow();
            }
            return Boolean.TRUE;
        });

        // The same extension rule as in preOpenForm; when the check is skipped the base info and
        // button panels are shown at once.
        if ("wf".equals(getView().getFormShowParameter().getAppId()) && !CollectionUtils.isEmpty(booleans)
            && !booleans.get(0)) {
            LOGGER.info("Not verifying in transit in workflow");
            getView().setVisible(Boolean.TRUE, "baseinfoflex", "buttonflex");
        } else {
            Map<String, Object> personModel = HrmpExternalService.getPersonModelId();
            boolean isSuccess = (Boolean)personModel.get("success");
            // When the person lookup fails, this method does not show the base info and button
            // panels, but it still runs the new-bill and material steps below.
            if (isSuccess) {
                Map<String, Long> data = (Map<String, Long>)personModel.get("data");
                Long personId = data.get("person");
                // 查询相同申请人已有的申请单
                MobileBillShowParameter mobileBillShowParameter =
                    (MobileBillShowParameter)getView().getFormShowParameter();
                Object isSkipPage = mobileBillShowParameter.getCustomParam("isSkipPage");
                DynamicObject sameApplicantBill = FA_APPLY_QUERY_SERVICE.isExistSameApplicant(personId, "B",
                    "true".equals(isSkipPage) ? null : (Long)getModel().getValue("id"));
                if (null != sameApplicantBill && !"soefam_proutbapply".equals(getView().getEntityId())) {
                    if ("A".equals(sameApplicantBill.getString("auditstatus"))
                        && sameApplicantBill.getLong("creator.id") == UserServiceHelper.getCurrentUserId()) {
                        // 相同申请人的单据处于状态A且由当前用户创建,跳转到该因私出国（境）申请单查看页
                        MobileBillShowParameter showParameter = new MobileBillShowParameter();
                        // Entity ids containing "_self" open the self-service view form under app
                        // hssc; all others open the soefam view form.
                        if (getView().getEntityId().contains("_self")) {
                            showParameter.setFormId("soefam_proutbselfview_m");
                            showParameter.setAppId("hssc");
                        } else {
                            showParameter.setFormId("soefam_proutbview_m");
                            showParameter.setAppId("soefam");
                        }
                        showParameter.getOpenStyle().setShowType(ShowType.Floating);
                        showParameter.setPkId(sameApplicantBill.getLong("id"));
                        showParameter.setBillStatus(BillOperationStatus.VIEW);
                        // When the floating view closes, closedCallBack closes this form as well,
                        // so the user never returns to an empty duplicate form.
                        showParameter.setCloseCallBack(new CloseCallBack(this, "childViewClose"));
                        showParameter.setClientParam("requestBeforeClose", Boolean.TRUE);
                        getView().showForm(showParameter);
                    } else {
                        // 已有进行中的申请单,不允许再次发起申请
                        MobileFormShowParameter showParameter = FOR_APPLY_FORM_SERVICE.getApplyFeedbackShowParam(null,
                            "3", null, ResManager.loadKDString(
                                "您当前已有进行中的因私出国（境）申请单“%s”，不能再次发起申请。",
                                "PROutBApplySelfListPlugin_0", "sihc-soefam-formplugin", new Object[] {sameApplicantBill.getString("billno")}),
                            this);
                        getView().showForm(showParameter);
                    }
                    MutexHelper.release(getView());
                    return;
                }
                this.getView().setVisible(Boolean.TRUE, "baseinfoflex", "buttonflex");
            }
        }

        Long currentBillId = (Long)getModel().getValue("id");
        // An id of 0 marks a bill not yet stored, which alone gets the self-service defaults.
        if (currentBillId == 0L) {
            FAApplicationService.selfBeforeBindDataHandle(this.getView(), "soefam_proutbapply");
        }

        // 只显示必须提供的证明材料
        DynamicObjectCollection faMaterialEntity = this.getView().getModel().getEntryEntity("famaterialentity");
        // Non-mandatory rows hide both their divider and their card, and only the first mandatory
        // row hides its divider, so no divider sits above the top visible card. Example: rows
        // [optional, mandatory, mandatory] give row 0 fully hidden, row 1 without divider, row 2
        // unchanged.
        boolean isFirst = true;
        for (int index = 0; index < faMaterialEntity.size(); index++) {
            // 是否必须提供
            String isMustUpload = faMaterialEntity.get(index).getString("famaterialtpl.ismustupload");
            CardEntry faMaterialCardEntity = this.getControl("famaterialentity");
            if (!"1".equals(isMustUpload)) {
                faMaterialCardEntity.setChildVisible(false, index, "divisioncardflex", "famaterialentitycard");
            } else if (isFirst) {
                faMaterialCardEntity.setChildVisible(false, index, "divisioncardflex");
                isFirst = false;
            }
        }

        // Counts only rows with ismustupload "1"; the section is hidden when there are none, since
        // all of their cards are hidden above.
        List<DynamicObject> mustUploadFaMaterialEntity = faMaterialEntity.stream()
            .filter(faMaterial -> "1".equals(faMaterial.getString("famaterialtpl.ismustupload")))
            .collect(Collectors.toList());
        getView().setVisible(mustUploadFaMaterialEntity.size() != 0, "famaterialentityflex");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        // Choosing an employee first clears fields for the form's applyformtype, then fills person
        // data, base data and materials; clearing to null returns early and leaves the old values.
        if ("depemp".equals(name)) {
            DynamicObject depemp = (DynamicObject)this.getModel().getValue("depemp");
            if (depemp == null) {
                return;
            }
            FAApplicationService.clearFieldValue(this.getView(),
                this.getView().getModel().getDataEntity().getString("applyformtype"));
            // 人员信息赋值
            FAApplicationService.personInfoAssignment(depemp, this.getView());
            // 人员基础信息赋值
            FAApplicationService.personBaseInfoAssignment(this.getView(), depemp.getDynamicObject("person"));
            // 证明材料赋值
            FAApplicationService.faMaterialAssignmentMob(this.getView(), "1");
        } else if ("certrecmethod".equals(name)) {
            // 获取联系信息
            if ("1".equals(this.getView().getModel().getValue("certrecmethod"))) {
                DynamicObject depEmp = (DynamicObject)this.getModel().getValue("depemp");
                if (depEmp != null) {
                    FAApplicationService.setContactInfo(this.getView(), depEmp.getDynamicObject("person"));
                }
            } else {
                this.getView().getModel().setValue("country", null);
                this.getView().getModel().setValue("mailaddress", null);
                this.getView().getModel().setValue("recipient", null);
                this.getView().getModel().setValue("telephone", null);
            }
            // 领取方式不是"2"时清空代领人
            if (!"2".equals(this.getView().getModel().getValue("certrecmethod"))) {
                this.getView().getModel().setValue("subrecipient", null);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the callback id set for the floating view pages closes this form; other child forms
        // return without effect.
        if ("childViewClose".equals(actionId)) {
            this.getView().close();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // All operation checks before save or submit are delegated to the shared self-service
        // handler.
        FAApplicationService.prSelfBeforeDoOperationFormHandle(args, this.getView());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A successful save syncs attachments, opens the stored bill in a floating view page and
        // releases the mutex; a failed save leaves the form open for edits.
        if ("save".equals(operateKey)) {
            if (operationResult != null && operationResult.isSuccess()) {
                FAApplicationService.synAttachment(this.getView());
                MobileBillShowParameter showParameter = new MobileBillShowParameter();
                if (getView().getEntityId().contains("_self")) {
                    showParameter.setFormId("soefam_proutbselfview_m");
                    showParameter.setAppId("hssc");
                } else {
                    showParameter.setFormId("soefam_proutbview_m");
                    showParameter.setAppId("soefam");
                }
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                // The id is read after the save, so it is the stored bill's id, not 0.
                showParameter.setPkId(this.getModel().getValue("id"));
                showParameter.setBillStatus(BillOperationStatus.VIEW);
                showParameter.setCloseCallBack(new CloseCallBack(this, "childViewClose"));
                showParameter.setClientParam("requestBeforeClose", Boolean.TRUE);
                this.getView().showForm(showParameter);
                MutexHelper.release(getView());
            }

        } else if ("submit".equals(operateKey)) {
            // Attachments are synced before the result check, so this runs even when submit fails.
            FAApplicationService.synAttachment(this.getView());
            if (operationResult != null && operationResult.isSuccess()) {
                Long pkId = this.getView().getModel().getDataEntity(true).getLong("id");
                // Feedback type "2" carries the new bill's id, unlike the duplicate notice, which
                // passes null.
                MobileFormShowParameter showParameter = FOR_APPLY_FORM_SERVICE.getApplyFeedbackShowParam(pkId, "2", null,
                    ResManager.loadKDString("因私出国（境）申请已提交，请耐心等待审批结果。",
                        "PROutBApplyMobViewPlugin_0", "sihc-soefam-formplugin", new Object[0]),
                    this);
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        // The panel's default removal runs first, then the shared handler updates the form for the
        // removed attachment.
        FAApplicationService.afterRemoveHandle(evt, this.getView());
    }

    @Override
    public void mark(AttachmentMarkEvent evt) {
        AttachmentMarkListener.super.mark(evt);
        String uid = evt.getUid();
        // Marks are mirrored to the paired copy: uid "abc" also marks "abc-other", and "abc-other"
        // also marks "abc", each with the same description.
        if (uid.contains("-other")) {
            AttachmentServiceHelper.mark(uid.replaceAll("-other", ""), evt.getDescription());
        } else {
            AttachmentServiceHelper.mark(uid + "-other", evt.getDescription());
        }
    }
}
