/*
 * Mobile edit plugin for an application bill, shared by the self-service entity
 * "soefam_notgacapply_self" and other entity ids. preOpenForm checks permission and may reopen a
 * new bill as the current user's existing "A"-status bill in view mode. beforeBindData then either
 * sends the user to that bill's view page, shows a feedback page for a conflicting bill, or
 * reveals the input panels. Field edits cascade through propertyChanged, and save and submit lead
 * to a view page or a feedback page. beforeClosed clears the changed flags on system-filled fields
 * so that closing does not count them as edits, and it recycles an unused bill number.
 */
package kd.sihc.soefam.formplugin.mobile.notgacapply;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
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
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.business.application.service.certificate.CertificateApplicationService;
import kd.sihc.soefam.business.formservice.CodeRuleService;
import kd.sihc.soefam.business.formservice.ForApplyFormService;
import kd.sihc.soefam.business.formservice.faapplication.FAApplicationService;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.faapply.FaApplyConstants;

/**
 * <p>
 * 不出国（境）申请 移动端编辑
 * </p>
 */
public class NotGACApplyMobEditPlugin extends AbstractMobBillPlugIn implements FaApplyConstants, UploadListener, AttachmentMarkListener {
    private static final Log LOG = LogFactory.getLog(CertificateApplicationService.class);

    private static final FaApplyQueryService FA_APPLY_QUERY_SERVICE = ServiceFactory.getService(FaApplyQueryService.class);

    private static final ForApplyFormService FOR_APPLY_FORM_SERVICE = ServiceFactory.getService(ForApplyFormService.class);

    /**
     * 关闭时不计入修改的属性
     */
    public static final String[] UN_CHANGED_PROPS = {"name", "number", "gender", "birthday", "politicalstatus", "nativeplace", "company", "adminorg", "position",
            "admorg", "billno", "person", "filpermanage", "recpersontype", "person", "depemp_id", "org_id", "filpermanage_id", "recpersontype_id",
            "company_id", "adminorg_id", "position_id", "admorg_id", "person_id"};

    /**
     * 办理类别为1时关闭不计入修改的字段
     */
    public static final String[] UN_CHANGED_FIELD = {"visaprocessentity", "abrreasonprivate", "concerttype", "planlenddate",
            "planreturndate"};

    /**
     * 打开表单前
     *
     * @param args
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        //校验权限
        String pageName = ResManager.loadKDString("不出国（境）申请","NotGACApplyMobViewPlugin_2","sihc-soefam-formplugin", new Object[0]);
        // The permission is checked against the self-service entity id whichever form is opening;
        // the page name is passed along with it.
        FOR_APPLY_FORM_SERVICE.queryPermission(args,"soefam_notgacapply_self",pageName);

        MobileBillShowParameter mobileBillShowParameter = (MobileBillShowParameter)args.getFormShowParameter();
        Object pkId = mobileBillShowParameter.getPkId();
        // Only a new bill (no pk) is redirected; opening an existing bill skips this block.
        if (pkId==null){
            //获取当前人员ID
            Map<String, Object> personModel = HrmpExternalService.getPersonModelId();
            // The lookup result must carry a boolean "success"; "data" is read only when it is
            // true.
            boolean isSuccess = (boolean) personModel.get("success");
            if (isSuccess) {
                Map<String, Long> data = (Map<String, Long>) personModel.get("data");
                Long personId = data.get("person");
                /*
                 * 判断该人员是否有本人创建的暂存申请单，若有则以查看状态打开该单据
                 */
                DynamicObject sameApplicantBill = FA_APPLY_QUERY_SERVICE.isExistSameApplicant(personId,"A",null);
                // The entity "soefam_notgacapply" is never redirected. A match is reopened only if
                // its status is "A" and the current user created it. The "isSkipPage" flag makes
                // beforeBindData look the bill up again without excluding it, so the user is then
                // forwarded to its view page.
                if (sameApplicantBill != null && !"soefam_notgacapply".equals(args.getFormShowParameter().getFormId())) {
                    if ("A".equals(sameApplicantBill.getString("auditstatus")) && sameApplicantBill.getLong("creator.id")==UserServiceHelper.getCurrentUserId()) {
                        mobileBillShowParameter.setPkId(sameApplicantBill.getLong("id"));
                        mobileBillShowParameter.setStatus(OperationStatus.VIEW);
                        mobileBillShowParameter.setCustomParam("isSkipPage","true");
                    }
                }
            }
        }
    }

    /**
     * 监听
     *
     * @param evt
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanel");
        attachmentPanel.addUploadListener(this);
        attachmentPanel.addMarkListener(this);
    }

    /**
     * 绑定数据前
     *
     * @param evt
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        Long currentBillId = (Long) this.getModel().getValue("id");
        // An id of 0 marks an unsaved new bill; only then does the default handling for new
        // self-service bills run.
        if (currentBillId == 0) {
            FAApplicationService.selfBeforeBindDataHandle(this.getView(), "soefam_notgacapply");
        }
        //设置材料可见性
        FOR_APPLY_FORM_SERVICE.setFaMaterialVis(this.getView());

        //设置申请业务字段可见性
        setFieldVisData();

        //获取人员ID
        Map<String, Object> personModel = HrmpExternalService.getPersonModelId();
        boolean isSuccess = (boolean) personModel.get("success");
        String entityId = this.getView().getEntityId();
        String pageNum;
        String appId;
        // The entity id picks the view page and app: the self-service entity uses app "hssc", and
        // every other entity uses "soefam". afterDoOperation repeats this mapping.
        if ("soefam_notgacapply_self".equals(entityId)) {
            pageNum = "soefam_notgacselfview_m";
            appId = "hssc";
        } else {
            pageNum = "soefam_notgacview_m";
            appId = "soefam";
        }
        if (isSuccess) {
            Map<String, Long> data = (Map<String, Long>) personModel.get("data");
            Long personId = data.get("person");
            MobileBillShowParameter mobileBillShowParameter = (MobileBillShowParameter)this.getView().getFormShowParameter();
            Object isSkipPage = mobileBillShowParameter.getCustomParam("isSkipPage");
            // Normally the current bill's id is excluded so that an opened bill does not match
            // itself. With "isSkipPage" set, nothing is excluded, so the draft reopened in
            // preOpenForm is found and forwarded.
            DynamicObject sameApplicantBill = FA_APPLY_QUERY_SERVICE.isExistSameApplicant(personId, "A", "true".equals(isSkipPage)?null:(Long)this.getModel().getValue("id"));
            if (sameApplicantBill != null && !"soefam_notgacapply".equals(this.getView().getEntityId())) {
                if ("A".equals(sameApplicantBill.getString("auditstatus")) && sameApplicantBill.getLong("creator.id")==UserServiceHelper.getCurrentUserId()) {
                    // The user's own "A"-status bill is shown on its view page in view status.
                    MobileBillShowParameter showParameter = FOR_APPLY_FORM_SERVICE.getMobileShowParameter(pageNum, sameApplicantBill.getLong("id"), ShowType.Floating, this);
                    showParameter.setBillStatus(BillOperationStatus.VIEW);
                    showParameter.setAppId(appId);
                    this.getView().showForm(showParameter);
                }else {
                    // Any other matching bill blocks a new application: the feedback page receives
                    // "3" and a prompt naming that bill's number.
                    String prompt = ResManager.loadKDString("您当前已有进行中的不出国（境）申请单“%s”，不能再次发起申请。",
                            "NotGACApplySelfListPlugin_1", "sihc-soefam-formplugin", new Object[]{sameApplicantBill.getString("billno")});
                    MobileFormShowParameter appShowParam = FOR_APPLY_FORM_SERVICE.getApplyFeedbackShowParam(null, "3", null, prompt, this);
                    this.getView().showForm(appShowParam);
                }
                // The view's mutex is released because the user is sent to another page instead of
                // editing here.
                MutexHelper.release(this.getView());
            }else {
                /*
                 * 当前申请人无进行中的申请单时
                 */
                this.getView().setVisible(Boolean.TRUE, "baseinfoflex", "btnflex");
            }
        }
    }

    /**
     * 属性改变
     *
     * @param args
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        /*
         * 基础信息-人员编号
         */
        if ("depemp".equals(name)) {
            // Clearing the person returns early, so the dependent fields keep their current
            // values.
            DynamicObject depEmp = (DynamicObject) this.getModel().getValue("depemp");
            if (depEmp == null) {
                return;
            }
            String applyFormType = this.getView().getModel().getDataEntity().getString("applyformtype");
            //清空字段值
            FAApplicationService.clearFieldValue(this.getView(), applyFormType);
            FAApplicationService.personInfoAssignment(depEmp, this.getView());
            FAApplicationService.personBaseInfoAssignment(this.getView(), depEmp.getDynamicObject("person"));
            FAApplicationService.faMaterialAssignmentMob(this.getView(), "2");
        }
        /*
         * 基础信息-办理类别
         */
        else if ("businesstype".equals(name)) {
            // Visibility is recomputed before any values are changed.
            setFieldVisData();
            if ("1".equals(this.getView().getModel().getValue("businesstype"))) {
                FOR_APPLY_FORM_SERVICE.dealIdNo(this.getView());
                // For type "1", the ID number is processed and the apply reason is cleared; any
                // type change then resets the receipt method to 0.
                this.getView().getModel().setValue("applyreason", null);
            }
            this.getView().getModel().setValue("certrecmethod", Integer.valueOf(0));
        }
        /*
         * 因私出行信息-证件号码
         */
        else if ("idno".equals(name)) {
            String idNo = (String) this.getModel().getValue("idno");
            // A blank ID number skips validation.
            if (!StringUtils.isBlank(idNo)) {
                FOR_APPLY_FORM_SERVICE.validNumber(this.getView(), idNo);
            }
        }
        /*
         * 证件领取信息-因私出国（境）证件领取方式
         */
        else if ("certrecmethod".equals(name)) {
            FOR_APPLY_FORM_SERVICE.setCertMetVis(this.getView());
            // Method "1" may fill the contact info, and every other method clears the four contact
            // fields.
            if ("1".equals(this.getView().getModel().getValue("certrecmethod"))) {
                DynamicObject depEmp = (DynamicObject) this.getModel().getValue("depemp");
                // Method "1" fills contact info from the selected person; with none chosen yet, the
                // contact fields are left untouched.
                if (depEmp != null) {
                    FAApplicationService.setContactInfo(this.getView(), depEmp.getDynamicObject("person"));
                }
            } else {
                this.getView().getModel().setValue("country", null);
                this.getView().getModel().setValue("mailaddress", null);
                this.getView().getModel().setValue("recipient", null);
                this.getView().getModel().setValue("telephone", null);
            }
            // Only method "2" keeps subrecipient. For example, "0" clears all five receipt fields,
            // "2" clears the four contact fields, and "1" clears only subrecipient.
            if (!"2".equals(this.getView().getModel().getValue("certrecmethod"))) {
                this.getView().getModel().setValue("subrecipient", null);
            }
        }
    }

    /**
     * 操作前
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FAApplicationService.notGacSelfBeforeDoOperationFormHandle(args, this.getView());
    }


    /**
     * 操作后
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String entityId = this.getView().getEntityId();
        String pageNum;
        String appId;
        if ("soefam_notgacapply_self".equals(entityId)) {
            pageNum = "soefam_notgacselfview_m";
            appId = "hssc";
        } else {
            pageNum = "soefam_notgacview_m";
            appId = "soefam";
        }
        /*
         * 保存
         */
        if ("save".equals(operateKey)) {
            // On a successful save, attachments are synced and the bill opens on its view page;
            // then the mutex is released.
            if (operationResult != null && operationResult.isSuccess()) {
                FAApplicationService.synAttachment(this.getView());
                Long pkId = this.getModel().getDataEntity().getLong("id");
                MobileBillShowParameter showParameter = FOR_APPLY_FORM_SERVICE.getMobileShowParameter(pageNum, pkId, ShowType.Floating, this);
                showParameter.setBillStatus(BillOperationStatus.VIEW);
                showParameter.setAppId(appId);
                this.getView().showForm(showParameter);
                MutexHelper.release(this.getView());
            }
        }
        /*
         * 提交
         */
        else if ("submit".equals(operateKey)) {
            // On submit, attachments are synced before the result is checked, so this also runs
            // when submit fails.
            FAApplicationService.synAttachment(this.getView());
            if (operationResult != null && operationResult.isSuccess()) {
                Long pkId = this.getView().getModel().getDataEntity(true).getLong("id");
                // A successful submit opens the feedback page with "2" and a prompt that the
                // application is awaiting approval.
                MobileFormShowParameter showParameter = FOR_APPLY_FORM_SERVICE.getApplyFeedbackShowParam(pkId, "2", null,
                        ResManager.loadKDString("不出国（境）申请已提交，请耐心等待审批结果。",
                                "NotGACApplyMobViewPlugin_0", "sihc-soefam-formplugin", new Object[0]),this);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * 子页面关闭回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("childViewClose".equals(actionId)) {
            //关闭时不再询问是否保存
            this.getView().getModel().setDataChanged(false);
            //关闭
            this.getView().close();
        }
    }

    /**
     * 移除附件后
     *
     * @param evt 将会被触发此事件的上传事件
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        FAApplicationService.afterRemoveHandle(evt, this.getView());
    }

    /**
     * 标记后事件
     * 同步标记对应的另一份附件（带或不带“-other”后缀）
     *
     * @param evt 被调用的标记事件
     */
    @Override
    public void mark(AttachmentMarkEvent evt) {
        AttachmentMarkListener.super.mark(evt);
        String uid = evt.getUid();
        // Each attachment has a twin whose uid differs by "-other", and a mark is copied to the
        // twin. For example, "abc-other" also marks "abc", and "abc" also marks "abc-other".
        if (uid.contains("-other")) {
            AttachmentServiceHelper.mark(uid.replaceAll("-other", ""), evt.getDescription());
        } else {
            AttachmentServiceHelper.mark(uid + "-other", evt.getDescription());
        }

    }

    /**
     * 在窗口关闭之前的事件
     *
     * @param evt
     */
    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        evt.setSkipNoField(true);
        LOG.info("NotGACApplyMobEdit.beforeClosed.enter");
        //获取数据实体
    	DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        // Any prop name the entity type lacks is skipped rather than looked up further.
        for (String unChangedProp : UN_CHANGED_PROPS) {
            IDataEntityProperty iDataEntityProperty = properties.get(unChangedProp);
            if (!HRObjectUtils.isEmpty(iDataEntityProperty)) {
                dataEntityState.setBizChanged(iDataEntityProperty.getOrdinal(), false);
            }
        }
        //处理数据状态 db org
        final DynamicObject dyo = this.getModel().getDataEntity();
        // "org" and "billno" are cleared without a presence check, so both must exist on the
        // entity.
        DynamicProperty textProp = dyo.getDynamicObjectType().getProperty("org");
        dyo.getDataEntityState().setBizChanged(textProp.getOrdinal(), false);
        //处理数据状态 billno
        IDataEntityProperty billNoProperty = properties.get("billno");
        dataEntityState.setBizChanged(billNoProperty.getOrdinal(), false);

        //处理明细值
        //签证过程信息
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("visaprocessentity");
        // The visa process, visa person and material entries have the flag cleared on every
        // property of every row.
        setEntryRemind(entryEntity);
        DynamicObjectCollection visEntryEntity = dataEntity.getDynamicObjectCollection("vispersonentity");
        setEntryRemind(visEntryEntity);
        //材料分录
        DynamicObjectCollection famEntity = dataEntity.getDynamicObjectCollection("famaterialentity");
        setEntryRemind(famEntity);

        //处理业务字段
        String businessType = dataEntity.getString("businesstype");
        // Type "1" also clears the UN_CHANGED_FIELD flags and marks the whole model unchanged.
        // Type "0" clears only "idno", and any other type adds nothing.
        if ("1".equals(businessType)) {
            for (String unChangedProp : UN_CHANGED_FIELD) {
                IDataEntityProperty iDataEntityProperty = properties.get(unChangedProp);
                if (!HRObjectUtils.isEmpty(iDataEntityProperty)) {
                    dataEntityState.setBizChanged(iDataEntityProperty.getOrdinal(), false);
                }
            }
            this.getModel().setDataChanged(false);
        } else if ("0".equals(businessType)) {
            IDataEntityProperty iDataEntityProperty = properties.get("idno");
            if (!HRObjectUtils.isEmpty(iDataEntityProperty)) {
                dataEntityState.setBizChanged(iDataEntityProperty.getOrdinal(), false);
            }
        }
        // The adjusted change state is written to the cache before the close continues.
        this.getModel().updateCache();

        //回收单据编码
        DynamicObject faBill = FA_APPLY_QUERY_SERVICE.getFaBillByBillNo((String) this.getModel().getValue("billno"));
        // If no stored bill carries this number, such as a new bill that was never saved, the
        // number is returned to the coding rule of "soefam_notgacapply".
        if (faBill == null) {
            CodeRuleService.recycleNumber("soefam_notgacapply", (String) this.getModel().getValue("billno"));
        }
    }

    /**
     * Clears the changed flag on every property of every row in the given collection; an empty
     * collection changes nothing.
     */
    private void setEntryRemind(DynamicObjectCollection entryEntity) {
        for (DynamicObject entry : entryEntity) {
            DataEntityState entryState = entry.getDataEntityState();
            DataEntityPropertyCollection entryProperties = entry.getDataEntityType().getProperties();
            for (IDataEntityProperty iDataEntityProperty : entryProperties) {
                if (!HRObjectUtils.isEmpty(iDataEntityProperty)) {
                    entryState.setBizChanged(iDataEntityProperty.getOrdinal(), false);
                }
            }
        }
    }

    /**
     * 设置业务字段可见性及内容
     */
    private void setFieldVisData() {
        //设置业务字段可见性
        FOR_APPLY_FORM_SERVICE.setBusFieldVisData(this.getView());
        //处理签证过程明细
        if ("1".equals(this.getView().getModel().getValue("businesstype"))) {
            FOR_APPLY_FORM_SERVICE.dealVisaEntity(this.getView());
            this.getView().updateView("visaprocessentity");
        }
    }
}
