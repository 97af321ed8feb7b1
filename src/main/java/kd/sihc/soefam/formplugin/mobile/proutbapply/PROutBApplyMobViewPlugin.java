/*
 * Displays one application record on a mobile form that always opens read-only, with a block of
 * detail panels that can be collapsed or expanded. beforeBindData picks the starting state from
 * the workflow context and releases the parent's mutex, and the click handlers later switch that
 * state. Both go through retractInfoHandle, which sets the panel visibility. After a successful
 * modify_mob the record opens in an edit form, and closing that form also closes this view. After
 * submit or delete a feedback page is shown.
 */
package kd.sihc.soefam.formplugin.mobile.proutbapply;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soefam.business.formservice.ForApplyFormService;
import kd.sihc.soefam.business.formservice.faapplication.FAApplicationService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

public class PROutBApplyMobViewPlugin extends AbstractMobBillPlugIn {

    /**
     * One instance is shared by every plugin instance and built when the class loads; it only
     * builds the feedback page after submit and delete.
     */
    private static final ForApplyFormService FOR_APPLY_FORM_SERVICE = ServiceFactory.getService(ForApplyFormService.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // These three flex panels act as buttons: the person name opens the person page, and the
        // other two collapse or expand the details.
        addClickListeners("personnameflex", "retractflex", "launchflex");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // Forces view status whatever the caller asked for, so editing happens only in the
        // separate form opened after modify_mob.
        args.getFormShowParameter().setStatus(OperationStatus.VIEW);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // Without a businessKey custom parameter the details always start expanded and the header
        // stays visible.
        String bizKey = (String) getView().getFormShowParameter().getCustomParam("businessKey");
        if (bizKey != null) {
            getView().setVisible(Boolean.FALSE, "formheaderflex", "divisionlineflex");
            String formId = getView().getParentView().getFormShowParameter().getFormId();
            if (HRStringUtils.isNotEmpty(formId) && "wf_approvalpage_mob".equals(formId)) {
                String curNode = (String) getView().getFormShowParameter().getCustomParam("CURNODE");
                // The details start collapsed only on the mobile approval page and only when the
                // current node name contains AuditTask; a null CURNODE, or one without that text,
                // leaves them expanded.
                if (curNode != null && curNode.contains("AuditTask")) {
                    this.retractInfoHandle(true);
                } else {
                    this.retractInfoHandle(false);
                }
            } else {
                this.retractInfoHandle(false);
            }
        } else {
            this.retractInfoHandle(false);
        }
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String entityId = parentView.getEntityId();
            // When the parent is the self-service application entity, the mutex held by that
            // parent view is released.
            if ("soefam_proutbapply_self".equals(entityId)) {
                MutexHelper.release(parentView);
            }
        }

        // The info panel is shown after all the visibility choices above, whichever branch ran.
        getView().setVisible(Boolean.TRUE, "infoflex");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("personnameflex".equals(key)) {
            FAApplicationService.showMobPersonInfoPage(getView());

        } else if ("retractflex".equals(key)){
            this.retractInfoHandle(true);
        } else if ("launchflex".equals(key)){
            this.retractInfoHandle(false);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // childViewClose is the callback set on the edit form opened after modify_mob, so closing
        // the editor also closes this read-only view.
        if ("childViewClose".equals(actionId)) {
            getView().close();

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if ("modify_mob".equals(operateKey)) {
            if (operationResult != null && operationResult.isSuccess()) {
                MobileBillShowParameter showParameter = new MobileBillShowParameter();
                // Entity ids that contain _self open the self-service edit form; every other
                // entity opens the general one.
                if (getView().getEntityId().contains("_self")) {
                    showParameter.setFormId("soefam_proutbself_m");
                } else {
                    showParameter.setFormId("soefam_proutb_m");
                }
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                // The edit form loads the same record by its id, in edit status, floating over
                // this view.
                showParameter.setPkId(getModel().getValue("id"));
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCloseCallBack(new CloseCallBack(this, "childViewClose"));
                showParameter.setClientParam("requestBeforeClose", Boolean.TRUE);
                getView().showForm(showParameter);
            }
        } else if ("submit".equals(operateKey)) {
            if (operationResult != null && operationResult.isSuccess()) {
                // The id is read after the submit succeeds and is passed to the feedback page
                // together with the message.
                Long pkId = getView().getModel().getDataEntity(true).getLong("id");
                MobileFormShowParameter showParameter =
                    FOR_APPLY_FORM_SERVICE.getApplyFeedbackShowParam(pkId, "2", null, ResManager.loadKDString("因私出国（境）申请已提交，请耐心等待审批结果。",
                        "PROutBApplyMobViewPlugin_0", "sihc-soefam-formplugin", new Object[0]), this);
                getView().showForm(showParameter);
            }
        } else if ("delete".equals(operateKey)) {
            if (operationResult != null && operationResult.isSuccess()) {
                // No record id is passed after a delete; the feedback page gets the self-service
                // mobile form id instead.
                MobileFormShowParameter showParameter = FOR_APPLY_FORM_SERVICE.getApplyFeedbackShowParam(null, "1",
                    "soefam_proutbself_m", ResManager.loadKDString("您的因私出国（境）申请已成功删除。",
                        "PROutBApplyMobViewPlugin_1", "sihc-soefam-formplugin", new Object[0]),
                    this);
                getView().showForm(showParameter);
            }
        }
    }

    /**
     * Applies the collapsed state (true) or the expanded state (false). With true, retractflex and
     * every detail panel are hidden and launchflex is shown, so the visible button always offers
     * the opposite action.
     */
    public void retractInfoHandle(boolean isRetract) {
        DynamicObjectCollection faMaterialEntity = getView().getModel().getEntryEntity("famaterialentity");
        // Whatever isRetract is, each material card row whose template is not marked must-upload
        // ("1") has its attachment field hidden.
        for (int index = 0; index < faMaterialEntity.size(); index++) {
            String isMustUpload = faMaterialEntity.get(index).getString("famaterialtpl.ismustupload");
            CardEntry faMaterialCardEntity = getControl("famaterialentity");
            if (!"1".equals(isMustUpload)) {
                faMaterialCardEntity.setChildVisible(false, index, "famaterialatt");
            }
        }
        getView().setVisible(!isRetract, "retractflex");
        getView().setVisible(isRetract, "launchflex");
        getView().setVisible(!isRetract, "gotocountryflex", "roadcountryflex", "planleavedateflex", "planbackdateflex", "abroadphoneflex", "certrecmethodflex",
            "countryflex", "mailaddressflex", "recipientflex", "telephoneflex", "applyreasonflex", "famaterialentityflex",
            "attachmentflex", "subrecipientflex");
        // This must run after the bulk call above, which also sets famaterialentityflex. The
        // material panel then shows only when the block is expanded and at least one row is
        // must-upload; with zero such rows it stays hidden even when expanded.
        List<DynamicObject> mustUploadFaMaterialEntity = faMaterialEntity.stream().filter(faMaterial -> "1".equals(faMaterial.getString("famaterialtpl.ismustupload"))).collect(Collectors.toList());
        getView().setVisible(!isRetract && mustUploadFaMaterialEntity.size() != 0, "famaterialentityflex");
    }
}
