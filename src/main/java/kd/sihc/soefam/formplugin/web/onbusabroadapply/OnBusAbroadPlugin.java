/*
 * Runs the business-abroad application bill form. Listeners registered up front send grid cell
 * clicks, four buttons and two tab containers back into this plugin. Before binding, the form sets
 * section collapse and visibility, generates the material list for new bills and derives the
 * visitor count. Adding people uses a chained flow: a button opens an employee list, and that
 * list's close callback fills the domestic entry. Deleting rows also goes through a chain: a
 * confirm dialog's callback invokes a delete operation, and afterDoOperation then finishes the
 * work. The derived fields "visitcounum" and "visitdays" are kept read-only and recomputed from
 * the entries and the planned dates. Unsubmit and termination are blocked while a counterpart lock
 * exists.
 */
package kd.sihc.soefam.formplugin.web.onbusabroadapply;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sihc.soefam.business.application.service.faapply.FaapplyApplicationService;
import kd.sihc.soefam.business.application.service.lock.LockApplicationService;
import kd.sihc.soefam.business.formservice.OnBusAbroadFormService;
import kd.sihc.soefam.business.formservice.faapplication.FAApplicationService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.faapply.FaApplyConstants;
import kd.sihc.soefam.common.enums.ForAffProcessStatusEnum;

/**
 * @description: 执行公务出国（境）任务申请单插件类
 */
public class OnBusAbroadPlugin extends AbstractFormPlugin implements CellClickListener, TabSelectListener, FaApplyConstants {

    /**
     * A single shared service instance from ServiceFactory, used by the open, bind, click,
     * callback and operation handlers.
     */
    private final static OnBusAbroadFormService ON_BUS_ABROAD_FORM_SERVICE = ServiceFactory.getService(OnBusAbroadFormService.class);
    /**
     * Property names on "vispersonentity" rows whose business-changed flags beforeClosed resets.
     */
    public final static String[] UN_CHANGED_PROPS = {"visperson_id", "visdepemp_id"};


    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Cell clicks on the material grid go to cellClick, which handles material downloads.
        EntryGrid entryGrid = this.getView().getControl("famaterialentity");
        entryGrid.addCellClickListener(this);
        // Clicks on these four controls are dispatched by key in click().
        addClickListeners("btn_sysin", "viewinstruction", "sysindel", "sysoutdel");
        // Both tab containers report to tabSelected, which tells them apart by tab key.
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
        Tab audTab = this.getControl("audtabap");
        audTab.addTabSelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        BillShowParameter formShowParameter = (BillShowParameter) args.getFormShowParameter();
        // A title is set only when an existing bill is opened. The pk is converted through its
        // string form, so a non-numeric value would throw NumberFormatException.
        if (formShowParameter.getPkId() != null) {
            Long pkId = Long.valueOf(formShowParameter.getPkId().toString());
            ON_BUS_ABROAD_FORM_SERVICE.setBillTitle(formShowParameter, pkId);
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        //新增时默认展开，其他折叠
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        Container baseInfo = this.getControl("applicantinfo");
        // The applicant section is expanded only for a new bill; view and edit open it collapsed.
        baseInfo.setCollapse(!(OperationStatus.ADDNEW.equals(status)));
        Object org = this.getView().getModel().getDataEntity().get("org");
        // Exactly one of the two flex panels is shown: the content panel when an org is set, and
        // the placeholder panel otherwise.
        if (null != org) {
            this.getView().setVisible(Boolean.TRUE, "contentflex");
            this.getView().setVisible(Boolean.FALSE, "placeholderflex");
        } else {
            this.getView().setVisible(Boolean.TRUE, "placeholderflex");
            this.getView().setVisible(Boolean.FALSE, "contentflex");
        }
        ON_BUS_ABROAD_FORM_SERVICE.setAccPerFlexVis(this.getView());
        //可见性控制
        FAApplicationService.setOnBusTabVisible(this.getView());

        //已终止的单据隐藏提交按钮
        Object processStatus = this.getModel().getValue("processstatus");
        // With no process status, the submit button keeps its current visibility; otherwise it is
        // hidden only for the terminated status key.
        if (null != processStatus) {
            this.getView().setVisible(!ForAffProcessStatusEnum.STATUS_TERM.getKey().equals(processStatus.toString()), "bar_submit");
        }
        // 新增时，生成材料清单
        if (OperationStatus.ADDNEW.equals(status)) {
            FAApplicationService.faMaterialAssignment(this.getView(), "0");
        }
        //加载时，设置附件下载链接的可见性
        FAApplicationService.faMaterialDownload(this.getView());
        EntryGrid fAMaterialEntity = this.getView().getControl("famaterialentity");
        // The grid may be absent from the layout; when it exists, the template column is pinned.
        Optional.ofNullable(fAMaterialEntity).ifPresent(entryGrid -> entryGrid.setColumnProperty("famaterialtpl", "isFixed", Boolean.TRUE));
        // Both fields are derived (by setVisitCouNum and propertyChanged), so users cannot type
        // into them.
        this.getView().setEnable(false, "visitcounum", "visitdays");
        this.setVisitCouNum();
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        //点击境内、外Tab页显示对应的删除按钮
        String tabKey = tabSelectEvent.getTabKey();
        // The two list tabs switch which delete button is visible, so exactly one of them shows.
        // Other tab keys leave both buttons unchanged.
        if ("intabpage".equals(tabKey)) {
            this.getView().setVisible(Boolean.TRUE, "sysindel");
            this.getView().setVisible(Boolean.FALSE, "sysoutdel");
        } else if ("outtabpage".equals(tabKey)) {
            this.getView().setVisible(Boolean.TRUE, "sysoutdel");
            this.getView().setVisible(Boolean.FALSE, "sysindel");
        } else if ("approvaltab".equals(tabKey)) {
            getView().updateView("approvaltab");
        } else if ("insighttab".equals(tabKey)) {
            // A fresh service instance builds the insight layout for the current bill. The model's
            // "id" is parsed as a long through its string form.
            OnBusAbroadFormService onBusAbroadFormService = new OnBusAbroadFormService();
            FormShowParameter formShowParameter = onBusAbroadFormService.buildOnBusLayout("insighttab", Long.parseLong(this.getModel().getValue("id").toString()));
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String itemKey = source.getKey();
        // The domestic tab is activated first, and then the employee list opens. Its close action
        // id "close_addper" is what closedCallBack matches on.
        if ("btn_sysin".equals(itemKey)) {
            Tab tabAp = this.getView().getControl("tabap");
            if (null != tabAp) {
                tabAp.activeTab("intabpage");
            }
            //展示人员列表
            DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
            ListShowParameter employeeShowParam = ON_BUS_ABROAD_FORM_SERVICE.getEmployeeShowParam(dataEntity, new CloseCallBack(this, "close_addper"));
            this.getView().showForm(employeeShowParam);
        } else if ("viewinstruction".equals(itemKey)) {
            FAApplicationService.clickHandle(evt, this.getView());
        } else if ("sysindel".equals(itemKey)) {
            // Delete buttons never delete directly. They open a confirm whose callback id is the
            // button key, and confirmCallBack maps that id to the entry delete operation.
            showConfirmPrompt("vispersonentity", "sysindel");
        } else if ("sysoutdel".equals(itemKey)) {
            showConfirmPrompt("outentryentity", "sysoutdel");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (actionId) {
            case "close_addper":
                // A list closed without a selection returns null, and then nothing changes.
                if (returnData == null) {
                    return;
                }
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                // Each selected row's primary key is cast to Long, so the list must return Long
                // keys.
                List<Long> demIds = selectedRows.stream().map(selectRow -> (Long) (selectRow.getPrimaryKeyValue())).collect(Collectors.toList());
                if (demIds.size() == 0)
                    return;
                FaapplyApplicationService faapplyApplicationService = new FaapplyApplicationService();
                DynamicObject dataEntity = this.getView().getModel().getDataEntity();
                // Checks the chosen people against other applications of the same form type,
                // leaving out this bill's id. A non-null result is shown as an error message.
                String message = faapplyApplicationService.isExistOnBusAbrApplicant(demIds, dataEntity.getString("applyformtype"), dataEntity.getLong("id"));
                if (message != null) {
                    this.getView().showErrorNotification(message);
                }
                // After the people are added, the accompanying-person panel visibility is
                // refreshed, the tab is reloaded so the new rows show, and the count is
                // recomputed.
                ON_BUS_ABROAD_FORM_SERVICE.setInSysPersonEntity(demIds, this.getView());
                ON_BUS_ABROAD_FORM_SERVICE.setAccPerFlexVis(this.getView());
                //重新加载境内TabPage
                this.getView().updateView("tabap");
                setVisitCouNum();
                break;
            // A "terProcess" close triggers a refresh and then falls into default, which only
            // breaks.
            case "terProcess":
                this.getView().invokeOperation("refresh");
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        String entityId = this.getView().getEntityId();
        // The visitor count is recomputed right before save or submit, so the stored value matches
        // the current entries.
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            this.setVisitCouNum();
        } else if ("unsubmit".equals(operateKey) || "donothing_termination".equals(operateKey)) {
            // Only these two operations check the counterpart lock; a lock found there cancels the
            // operation.
            this.setMutex(args, entityId);
        }
    }

    /**
     * The count is every domestic row plus each foreign row whose "outname" is neither null nor
     * empty. For example, 3 domestic rows and 2 foreign rows with one blank name give 3 + 1 = 4.
     */
    private void setVisitCouNum() {
        DynamicObjectCollection inDynObjColl = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("vispersonentity");
        DynamicObjectCollection outDynObjColl = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("outentryentity");
        int num = 0;
        for (DynamicObject dynamicObject : outDynObjColl) {
            if (dynamicObject.get("outname") != null && !"".equals(dynamicObject.get("outname"))) {
                num++;
            }
        }
        this.getView().getModel().setValue("visitcounum", inDynObjColl.size() + num);
    }

    private void setMutex(BeforeDoOperationEventArgs args, String entityId) {
        DynamicObject[] mutexDys;
        // Uses the same counterpart mapping as the list plugin, but checks the primary key of the
        // bill open in this form.
        if ("soefam_onbusabroad".equals(entityId)) {
            mutexDys = LockApplicationService.checkHasMutex("soefam_onbusabroad_self",
                    Collections.singletonList(this.getModel().getDataEntity().getPkValue()), "modify");
            mutexMessage(args, mutexDys);
        } else {
            mutexDys = LockApplicationService.checkHasMutex("soefam_onbusabroad",
                    Collections.singletonList(this.getModel().getDataEntity().getPkValue()), "modify");
            mutexMessage(args, mutexDys);
        }
    }


    /**
     * Reuses the list plugin's resource key "OnBusAbroadListPlugin_0", so both screens share the
     * same message text. Here the operation is cancelled instead of a click.
     */
    public void mutexMessage(BeforeDoOperationEventArgs args, DynamicObject[] mutexDys) {
        if (mutexDys == null || mutexDys.length == 0) {
            return;
        }
        this.getView().showErrorNotification(ResManager.loadKDString("%s正在PC端编辑该记录，请稍后再试。", "OnBusAbroadListPlugin_0", "sihc-soefam-formplugin",
                mutexDys[0].getString("user.name")));
        // 终止操作
        args.setCancel(true);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Any successful operation with a result refreshes the view. The key-specific handling
        // below runs afterwards.
        if (null != operationResult) {
            if (operationResult.isSuccess()) {
                getView().invokeOperation("refresh");
            }
        }
        switch (operateKey) {
            case "indeleteentry":
                ON_BUS_ABROAD_FORM_SERVICE.setAccPerFlexVis(this.getView());
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "OnBusAbroadPlugin_3", "sihc-soefam-formplugin"));
                setVisitCouNum();
                break;
            // After "newentry", the foreign tab is made active and the count is recomputed with
            // the new row.
            case "newentry":
                ON_BUS_ABROAD_FORM_SERVICE.setAccPerFlexVis(this.getView());
                setSysOutTab();
                setVisitCouNum();
                break;
            case "outdeleteentry":
                ON_BUS_ABROAD_FORM_SERVICE.setAccPerFlexVis(this.getView());
                setSysOutTab();
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "OnBusAbroadPlugin_3", "sihc-soefam-formplugin"));
                setVisitCouNum();
                break;
            // Termination gets the same shared post-operation handling that the attachment plugin
            // uses for save and submit.
            case "donothing_termination":
                FAApplicationService.afterDoOperationFormHandle(afterDoOperationEventArgs, this.getView(), this);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes answer triggers a delete. The delete operations then reach afterDoOperation,
        // which refreshes visibility and the count.
        if ("sysindel".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            getView().invokeOperation("indeleteentry");
        } else if ("sysoutdel".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            getView().invokeOperation("outdeleteentry");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        //手动设置dynamicProperty的bizChanged为false
        evt.setSkipNoField(true);
        // For each person row, the flags of the properties in UN_CHANGED_PROPS are cleared by
        // ordinal. If a row type lacks one of these properties, that property is skipped.
        DynamicObjectCollection DataEntityColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("vispersonentity");
        for (DynamicObject dataEntity : DataEntityColl) {
            DataEntityState dataEntityState = dataEntity.getDataEntityState();
            DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
            for (String s : UN_CHANGED_PROPS) {
                IDataEntityProperty iDataEntityProperty = properties.get(s);
                if (HRObjectUtils.isEmpty(iDataEntityProperty)) {
                    continue;
                }
                dataEntityState.setBizChanged(iDataEntityProperty.getOrdinal(), false);
            }
        }
        // The material template reference on each material row gets the same treatment.
        DynamicObjectCollection DataFaColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("famaterialentity");
        for (DynamicObject dataFaEntity : DataFaColl) {
            DataEntityState dataEntityState = dataFaEntity.getDataEntityState();
            DataEntityPropertyCollection properties = dataFaEntity.getDataEntityType().getProperties();
            IDataEntityProperty iDataEntityProperty = properties.get("famaterialtpl_id");
            if (HRObjectUtils.isEmpty(iDataEntityProperty)) {
                continue;
            }
            dataEntityState.setBizChanged(iDataEntityProperty.getOrdinal(), false);
        }
        // The cleared flags are pushed back into the model cache, so the reset state outlasts this
        // event.
        this.getModel().updateCache();
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // Every cell click is passed on; downFAMaterial decides whether it was a download cell.
        FAApplicationService.downFAMaterial(cellClickEvent, this.getView());
    }

    /**
     * Double clicks are deliberately ignored.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * entityId is used as the grid control key. closeSign becomes the confirm callback id, which
     * must match a branch in confirmCallBack.
     */
    private void showConfirmPrompt(String entityId, String closeSign) {
        EntryGrid entryGrid = this.getControl(entityId);
        int[] selectRows = entryGrid.getSelectRows();
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(closeSign, this);
        // One selected row gets a fixed message, and several rows get a message with their count.
        // With none selected, only a tip is shown and no confirm opens.
        if (selectRows.length == 1) {
            getView().showConfirm(ResManager.loadKDString("删除该记录后，将无法恢复，确定删除？", "OnBusAbroadPlugin_0", "sihc-soefam-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks);
        } else if (selectRows.length > 1) {
            getView().showConfirm(ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定删除？", "OnBusAbroadPlugin_1", "sihc-soefam-formplugin", selectRows.length), MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "OnBusAbroadPlugin_4", "sihc-soefam-formplugin"));
        }
    }

    /**
     * 切换到境外tab
     */
    private void setSysOutTab() {
        Tab tab = this.getControl("tabap");
        if (null != tab) {
            tab.activeTab("outtabpage");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // "visitdays" is the inclusive day count between the two planned dates. It is recomputed
        // only when both dates are present; otherwise it stays unchanged.
        if (StringUtils.equals("planleavedate", fieldKey) || StringUtils.equals("planbackdate", fieldKey)) {
            Object planLeaveDate = this.getView().getModel().getValue("planleavedate");
            Object planBackDate = this.getView().getModel().getValue("planbackdate");
            if (planLeaveDate != null && planBackDate != null) {
                long leaveDate = ((Date) planLeaveDate).getTime();
                long backDate = ((Date) planBackDate).getTime();
                long planNum = backDate - leaveDate;
                // Integer division truncates any part day. For example, a return exactly 48 hours
                // after leaving gives 2 + 1 = 3. A return 12 hours before leaving gives 0 + 1 = 1.
                // A return two days before leaving gives -2 + 1 = -1, which is then clamped to 0.
                planNum = (planNum / 24 / 60 / 60 / 1000) + 1;
                if (planNum < 0) {
                    planNum = 0;
                }
                this.getView().getModel().setValue("visitdays", planNum);
            }
        }
    }

}
