/*
 * Drives the mobile view page of a not-going-abroad application. Before opening it forces view
 * status. Before binding it keeps only the checked approval-record rows, sets the retract or
 * launch layout and releases the self-service parent's data lock. Clicks on the person, retract
 * and launch panels either open person info or switch that layout. After a successful modify,
 * submit or delete it opens an edit page or a feedback page through the shared form service. It
 * closes itself when a child view reports "childViewClose".
 */
package kd.sihc.soefam.formplugin.mobile.notgacapply;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soefam.business.formservice.ForApplyFormService;
import kd.sihc.soefam.business.formservice.faapplication.FAApplicationService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.faapply.FaApplyConstants;

/**
 * 不出国（境）申请移动端单据--查看页面插件
 */
public class NotGACApplyMobViewPlugin extends AbstractMobBillPlugIn implements FaApplyConstants {

    /**
     * One static service instance shared by all views of this plugin; retractInfoHandle and
     * afterDoOperation use it to build show parameters and apply visibility rules.
     */
    private static final ForApplyFormService FOR_APPLY_FORM_SERVICE = ServiceFactory.getService(ForApplyFormService.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // These keys must match the ones tested in click, or the panels will not react.
        this.addClickListeners("personnameflex", "retractflex", "launchflex");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // Setting VIEW on the show parameter before the form opens makes the page read-only
        // whatever status the caller asked for.
        FormShowParameter formShowParameter = args.getFormShowParameter();
        //参照查看状态
        formShowParameter.setStatus(OperationStatus.VIEW);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);

        //处理审批记录实体中的行(只保留勾选标记为true的行)
        DynamicObjectCollection visAprEntity =
                this.getView().getModel().getEntryEntity("visaprocessentity");
        // Checked rows are copied aside, and the entry is then cleared and refilled, so no rows
        // are removed while the loop is still indexing. For example, flags [true, false, true]
        // leave two rows in the entry. A null "ischecked" value would fail when it is unboxed.
        DynamicObjectCollection dynObjColl = new DynamicObjectCollection();
        for (int index = 0; index < visAprEntity.size(); index++) {
            boolean isCheck = (Boolean) visAprEntity.get(index).get("ischecked");
            if (isCheck) {
                dynObjColl.add(visAprEntity.get(index));
            }
        }
        visAprEntity.clear();
        visAprEntity.addAll(dynObjColl);

        //根据单据状态为页面控件设置默认状态
        String bizKey = (String) this.getView().getFormShowParameter().getCustomParam("businessKey");
        // The header and division line are hidden only when a businessKey custom parameter was
        // passed; without it the layout always starts in the launch state.
        if (bizKey != null) {
            this.getView().setVisible(false, "formheaderflex", "divisionlineflex");
            //查看单据状态 true：显示已撤回信息，false：显示撤回按钮
            String formId = this.getView().getParentView().getFormShowParameter().getFormId();
            if (HRStringUtils.isNotEmpty(formId) && "wf_approvalpage_mob".equals(formId)) {
                String curNode = (String) this.getView().getFormShowParameter().getCustomParam("CURNODE");
                //撤回时展示已撤回信息，不撤回隐藏已撤回信息，展示发起按钮
                retractInfoHandle(curNode != null && curNode.contains("AuditTask"));
            } else {
                retractInfoHandle(false);
            }
        } else {
            retractInfoHandle(false);
        }

        //come from parent view
        IFormView parentView = this.getView().getParentView();
        // When the parent is the self-service entity, its data lock is released as this page
        // binds.
        if (parentView != null) {
            String entityId = parentView.getEntityId();
            //员工自助单据界面释放数据锁
            if ("soefam_notgacapply_self".equals(entityId)) {
                MutexHelper.release(parentView);
            }
        }

        //最后展示基础信息
        this.getView().setVisible(true, "baseinfoflex");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The key of the clicked control decides the action; clicks on any other control are
        // ignored.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        //人员信息
        if ("personnameflex".equals(key)) {
            FAApplicationService.showMobPersonInfoPage(this.getView());
        } else if ("retractflex".equals(key)) {
            //撤回展示
            retractInfoHandle(true);
        } else if ("launchflex".equals(key)) {
            //取消撤回展示
            retractInfoHandle(false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        // Only the modify operation releases the self-service parent's lock before it runs; other
        // operations leave the lock unchanged.
        if ("domodify".equals(operateKey)) {
            // 员工自助单据修改前释放员工业务数据锁
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                String entityId = parentView.getEntityId();
                if ("soefam_notgacapply_self".equals(entityId)) {
                    MutexHelper.release(parentView);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        //根据实体确定移动端页面标识
        String entityId = this.getView().getEntityId();
        String pageNum;
        // The mobile page id depends on this view's entity. For example, "soefam_notgacapply_self"
        // maps to "soefam_notgacself_m", and any other entity maps to "soefam_notgac_m". That id
        // is used for the edit page and for the delete feedback.
        if ("soefam_notgacapply_self".equals(entityId)) {
            pageNum = "soefam_notgacself_m";
        } else {
            pageNum = "soefam_notgac_m";
        }

        if ("domodify".equals(operateKey)) {
            // A null or failed result opens nothing, so the user stays on this view.
            if (operationResult != null && operationResult.isSuccess()) {
                DynamicObject dataEntity = this.getModel().getDataEntity();
                Long pkId = dataEntity.getLong("id");

                MobileBillShowParameter showParameter = FOR_APPLY_FORM_SERVICE.
                        getMobileShowParameter(pageNum, pkId, ShowType.Floating, this);
                //跳转编辑状态
                showParameter.setStatus(OperationStatus.EDIT);
                // EDIT is set after the service builds the parameter, so the floating page opens
                // editable even though this page is in view status.
                this.getView().showForm(showParameter);
            }
        } else if ("submit".equals(operateKey)) {
            //申请提交成功后弹出反馈界面
            if (operationResult != null && operationResult.isSuccess()) {
                DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
                Long pkId = dataEntity.getLong("id");

                // Submit feedback passes the bill id and mode "2" with no page id. Delete feedback
                // passes no id, mode "1" and the page id.
                MobileFormShowParameter showParameter = FOR_APPLY_FORM_SERVICE.getApplyFeedbackShowParam(pkId, "2", null,
                        ResManager.loadKDString("不出国（境）申请已提交，请耐心等待审批结果。", "NotGACApplyMobViewPlugin_0", "sihc-soefam-formplugin", new Object[0]), this);
                this.getView().showForm(showParameter);
            }
        } else if ("delete".equals(operateKey)) {
            //申请删除成功后弹出反馈界面
            if (operationResult != null && operationResult.isSuccess()) {
                MobileFormShowParameter showParameter = FOR_APPLY_FORM_SERVICE.getApplyFeedbackShowParam(null, "1", pageNum,
                        ResManager.loadKDString("您的不出国（境）申请已成功删除。", "NotGACApplyMobViewPlugin_1", "sihc-soefam-formplugin", new Object[0]), this);
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // A child view returning "childViewClose" closes this view as well, so both pages leave
        // together.
        if ("childViewClose".equals(actionId)) {
            this.getView().close();
        }
    }

    /**
     * 控制部分控件是否可见
     *
     * @param isRetract true：显示已撤回信息，false：显示撤回按钮
     */
    private void retractInfoHandle(boolean isRetract) {
        // With true, the retract button and the detail panels are hidden and the launch button is
        // shown; false reverses all three. The service then reapplies business-field and material
        // visibility, and those rules run after the panel toggles.
        this.getView().setVisible(!isRetract, "retractflex");
        this.getView().setVisible(isRetract, "launchflex");
        this.getView().setVisible(!isRetract, "retractallinfoflex", "famaterialentityflex", "attachmentflex");
        //设置业务字段可见性
        FOR_APPLY_FORM_SERVICE.setBusFieldVisData(this.getView());
        //设置申请使用物品可见性
        FOR_APPLY_FORM_SERVICE.setFaMaterialVis(this.getView());
    }

}
