/*
 * Edit-form plugin for a managed overseas-travel application. It wires listeners in
 * registerListener and titles the form with the applicant's name before opening. It fills or
 * clears dependent fields when the applicant or the certificate-receipt method changes, and sets
 * the layout before binding. Before closing, it clears the change flags on fields the form fills
 * itself. Grid cells, tabs, buttons, attachment events and operation results are handed to
 * FAApplicationService together with the view.
 */
package kd.sihc.soefam.formplugin.web.proutbapply;

import java.util.EventObject;
import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sihc.soefam.business.formservice.faapplication.FAApplicationService;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.business.queryservice.PROutBApplyDomainService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.enums.ForAffProcessStatusEnum;

/**
 * @description soe因私出国境管理-出国（境）申请 编辑插件
 */
public class PROutBApplyPlugin extends AbstractFormPlugin implements CellClickListener, TabSelectListener, UploadListener, AttachmentMarkListener {

    /**
     * 业务层-出国（境）业务实现类
     */
    private static final FaApplyQueryService FA_APPLY_QUERY_SERVICE = ServiceFactory.getService(FaApplyQueryService.class);

    /**
     * Fields cleared of their change flag in beforeClosed; names that the entity lacks are skipped
     * there.
     */
    public static final String[] UN_CHANGED_PROPS = {"name", "number", "gender", "birthday", "politicalstatus",
            "nativeplace", "company", "adminorg", "position", "admorg", "person", "filpermanage",
            "recpersontype", "person", "filpermanage_id", "recpersontype_id", "company_id", "adminorg_id",
            "position_id", "admorg_id", "person_id"};

    /**
     * Each control must exist on the form, because the calls on it are made without null checks.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        EntryGrid entryGrid = this.getView().getControl("famaterialentity");
        //增加行点击事件
        entryGrid.addCellClickListener(this);
        //查看说明按钮
        this.addClickListeners("viewinstruction");
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanel");
        attachmentPanel.addUploadListener(this);
        attachmentPanel.addMarkListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        BillShowParameter formShowParameter = (BillShowParameter) args.getFormShowParameter();
        // Only an existing bill has a primary key; a new bill keeps the default caption, and so
        // does an id with no matching bill.
        if (formShowParameter.getPkId() != null) {
            // 获取主键id
            Long pkId = Long.valueOf(formShowParameter.getPkId().toString());
            DynamicObject prOutBApplyBill = PROutBApplyDomainService.getPROutboundApplyBill(pkId);
            if (prOutBApplyBill != null) {
                String personName = prOutBApplyBill.getString("person.name");
                formShowParameter.setCaption(ResManager.loadKDString("因私出国（境）申请-%s", "PROutBApplyPlugin_0", "sihc-soefam-formplugin", new Object[]{personName}));
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        // The loop below resets the business-changed flag of each listed field that the entity
        // has, by its ordinal. updateCache then stores that state in the page cache so the close
        // check reads it.
        evt.setSkipNoField(true);
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        IDataEntityProperty iDataEntityProperty;
        for (String unChangedProp : UN_CHANGED_PROPS) {
            iDataEntityProperty = properties.get(unChangedProp);
            if (!HRObjectUtils.isEmpty(iDataEntityProperty)) {
                dataEntityState.setBizChanged(iDataEntityProperty.getOrdinal(), false);
            }
        }
        String certRecMethod =dataEntity.getString("certrecmethod");
        // The recipient is filled only under receipt method "1", so under any other method its
        // change flag is cleared as well.
        if(!"1".equals(certRecMethod)){
            iDataEntityProperty = properties.get("recipient");
            if (!HRObjectUtils.isEmpty(iDataEntityProperty)) {
                dataEntityState.setBizChanged(iDataEntityProperty.getOrdinal(), false);
            }
        }
        getModel().updateCache();
    }

    /**
     * tab标签点击事件
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        FAApplicationService.tabSelectedHandle(tabSelectEvent, this.getView());
    }

    /**
     * 字段值改变
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        // A new applicant first clears the fields tied to the form type, then is rejected if
        // another in-progress bill of that type exists for the same person, excluding this bill's
        // own id.
        if ("depemp".equals(name)) {
            DynamicObject depemp = (DynamicObject) this.getModel().getValue("depemp");
            // Clearing the applicant ends here, so resetting it to null below also ends here if
            // that change comes back through this handler.
            if (null == depemp) {
                return;
            }
            // 按申请表类型清空相关字段
            FAApplicationService.clearFieldValue(this.getView(), this.getView().getModel().getDataEntity().getString("applyformtype"));
            DynamicObject sameApplicantBill = FA_APPLY_QUERY_SERVICE.isExistSameApplicant(depemp.getLong("person.id"), (String) this.getModel().getValue("applyformtype"), (Long) this.getModel().getValue("id"));
            if (sameApplicantBill != null) {
                this.getView().showErrorNotification(ResManager.loadKDString("%1$s当前已有进行中的因私出国（境）申请单“%2$s”，不能再次发起申请。", "PROutBApplyPlugin_1", "sihc-soefam-formplugin", new Object[]{depemp.getString("person.name"), sameApplicantBill.getString("billno")}));
                this.getModel().setValue("depemp", null);
                return;
            }
            //写入人员信息
            FAApplicationService.personInfoAssignment(depemp, this.getView());
            //填充申请人基础信息
            FAApplicationService.personBaseInfoAssignment(this.getView(), depemp.getDynamicObject("person"));
            //默认带出办理出国（境）业务材料模板
            FAApplicationService.faMaterialAssignment(this.getView(), "1");
        } else if ("certrecmethod".equals(name)) {
            // Method "1" fills contact details from the applicant's person record. Any other
            // method clears the four postal fields, and every method except "2" clears
            // subrecipient. So "1" clears subrecipient, and "2" keeps it.
            if ("1".equals(this.getView().getModel().getValue("certrecmethod"))) {
                DynamicObject depEmp = (DynamicObject) this.getModel().getValue("depemp");
                if (depEmp != null) {
                    FAApplicationService.setContactInfo(this.getView(), depEmp.getDynamicObject("person"));
                }
            } else {
                this.getView().getModel().setValue("country", null);
                this.getView().getModel().setValue("mailaddress", null);
                this.getView().getModel().setValue("recipient", null);
                this.getView().getModel().setValue("telephone", null);
            }
            if(!"2".equals(this.getView().getModel().getValue("certrecmethod"))){
                this.getView().getModel().setValue("subrecipient", null);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // 只在新增状态下，申请信息才展开
        Container baseInfo = this.getControl("fs_baseinfo");
        // The base-info panel starts expanded only for a new bill; view and edit open it
        // collapsed.
        baseInfo.setCollapse(!OperationStatus.ADDNEW.equals(status));
        // 填充申请人基础信息
        Object depEmp = this.getModel().getValue("depemp");
        if (depEmp != null) {
            FAApplicationService.personBaseInfoAssignment(this.getView(), ((DynamicObject) depEmp).getDynamicObject("person"));
        }
        //下载模板
        FAApplicationService.faMaterialDownload(this.getView());
        //控制申请表页签
        FAApplicationService.setTabVisible(this.getView());
        // 控制提交按钮的可见性, 只在流程状态为‘已终止’的情况去影藏
        Object processStatus = this.getModel().getValue("processstatus");
        // The submit button is hidden only when the process status equals the terminated key; with
        // no status it keeps its default visibility.
        if (processStatus != null) {
            this.getView().setVisible(!ForAffProcessStatusEnum.STATUS_TERM.getKey().equals(processStatus.toString()), "bar_submit");
        }
        EntryGrid fAMaterialEntity = this.getView().getControl("famaterialentity");
        // The template column is fixed only if the material grid exists on this form.
        Optional.ofNullable(fAMaterialEntity)
                .ifPresent(entryGrid -> entryGrid.setColumnProperty("famaterialtpl", "isFixed", Boolean.TRUE));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        FAApplicationService.clickHandle(evt, this.getView());
    }

    /**
     * 关闭提示窗口回调方法
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the "terProcess" callback reloads the bill, so the terminated status and the hidden
        // submit button show up.
        if ("terProcess".equals(actionId)) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        FAApplicationService.downFAMaterial(cellClickEvent, this.getView());
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
    * 操作执行后处理
    */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FAApplicationService.afterDoOperationFormHandle(afterDoOperationEventArgs, this.getView(), this);
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        FAApplicationService.afterRemoveHandle(evt, this.getView());
    }

    /**
     * Copies a mark's description to the paired attachment. A uid containing "-other" marks the
     * uid without it, and any other uid marks the uid plus "-other": "abc-other" marks "abc", and
     * "abc" marks "abc-other".
     */
    @Override
    public void mark(AttachmentMarkEvent evt) {
        AttachmentMarkListener.super.mark(evt);
        String uid = evt.getUid();
        if (uid.contains("-other")) {
            AttachmentServiceHelper.mark(uid.replaceAll("-other", ""), evt.getDescription());
        } else {
            AttachmentServiceHelper.mark(uid + "-other", evt.getDescription());
        }
    }
}
