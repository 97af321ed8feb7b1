/*
 * Drives the edit form of an application bill for one applicant. When the form opens, the caption
 * gets the person's name. Before binding, the plugin sets up shared parts of the layout. When the
 * applicant, business type, ID number or certificate-receipt method changes, dependent fields are
 * cleared or refilled. On close, the business-changed flags on values copied from employee data
 * are reset, and the bill number is recycled if no bill with that number is stored. Most of the
 * field, tab, attachment and operation logic is delegated to the static FAApplicationService
 * helpers and to a shared ForApplyFormService instance.
 */
package kd.sihc.soefam.formplugin.web.notgacapply;

import java.util.EventObject;
import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.sihc.soefam.business.formservice.CodeRuleService;
import kd.sihc.soefam.business.formservice.ForApplyFormService;
import kd.sihc.soefam.business.formservice.faapplication.FAApplicationService;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.business.queryservice.NotGACApplyDomainService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.enums.ForAffProcessStatusEnum;

/**
 * The plugin registers itself for grid cell clicks, tab selection, attachment removal and
 * attachment marking, so each listener method below only runs after registerListener has wired it
 * up.
 */
public class NotGACApplyPlugin extends AbstractFormPlugin implements CellClickListener, TabSelectListener, UploadListener, AttachmentMarkListener {

    /**
     * Shared across all form instances; used to find a stored bill by number and to find an
     * in-progress bill for the same person.
     */
    private static final FaApplyQueryService FA_APPLY_QUERY_SERVICE = ServiceFactory.getService(FaApplyQueryService.class);

    private static final ForApplyFormService FOR_APPLY_FORM_SERVICE = ServiceFactory.getService(ForApplyFormService.class);

    /**
     * Property keys whose business-changed flag is cleared on close. Several keys appear twice,
     * which only repeats the same reset. Keys the entity type lacks are skipped by the isEmpty
     * check.
     */
    public static final String[] UN_CHANGED_PROPS = new String[]{
            "name", "number", "gender", "birthday", "politicalstatus", "nativeplace", "company", "adminorg", "position", "admorg", "person", "filpermanage", "recpersontype",
            "person", "filpermanage_id", "recpersontype_id", "company_id", "adminorg_id", "position_id", "admorg_id", "person_id"};

    /**
     * These keys, besides the visa entry, are cleared only when the business type is "1".
     */
    public static final String[] UN_CHANGED_FIELD = new String[]{"visaprocessentity", "abrreasonprivate","concerttype", "planlenddate", "planreturndate"};

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Without these registrations, cellClick, tabSelected, afterRemove and mark would never be
        // called for these controls.
        EntryGrid entryGrid = this.getView().getControl("famaterialentity");
        entryGrid.addCellClickListener(this);
        // Clicks on viewinstruction reach click(), which forwards them to
        // FAApplicationService.clickHandle.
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
        // A new bill has no primary key, so it keeps its default caption; otherwise the key's
        // string form is parsed as a Long.
        if (formShowParameter.getPkId() != null) {
            Long pkId = Long.valueOf(formShowParameter.getPkId().toString());
            DynamicObject notGACApplyBill = NotGACApplyDomainService.getNotGACApplyBill(pkId);
            if (notGACApplyBill != null) {
                String personName = notGACApplyBill.getString("person.name");
                // The %s placeholder is filled with person.name from the loaded bill; if no bill
                // is found, the caption is left unchanged.
                formShowParameter.setCaption(ResManager.loadKDString("不出国（境）申请-%s", "NotGACApplyPlugin_0", "sihc-soefam-formplugin", new Object[]{personName}));
            }
        }
    }

    /**
     * 关闭的时候跳过noField,将来自于员工信息的字段值设置为不改变
     *
     * @param evt
     */
    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        evt.setSkipNoField(true);
        // Passing true returns the full entity, including its entry rows, whose flags are reset
        // below.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        // Clearing these flags stops values filled from employee data from counting as edits made
        // by the user.
        for (String unChangedProp : UN_CHANGED_PROPS) {
            IDataEntityProperty iDataEntityProperty = properties.get(unChangedProp);
            if (!HRObjectUtils.isEmpty(iDataEntityProperty)) {
                dataEntityState.setBizChanged(iDataEntityProperty.getOrdinal(), false);
            }
        }
        // Every property of every visaprocessentity row is reset here, whatever the business type.
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("visaprocessentity");
        for (DynamicObject entry : entryEntity) {
            DataEntityState entryState = entry.getDataEntityState();
            DataEntityPropertyCollection entryProperties = entry.getDataEntityType().getProperties();
            for (IDataEntityProperty iDataEntityProperty : entryProperties) {
                if (!HRObjectUtils.isEmpty(iDataEntityProperty)) {
                    entryState.setBizChanged(iDataEntityProperty.getOrdinal(), false);
                }
            }
        }
        // 业务类型为1时,这些字段不影响单据状态
        String businessType = dataEntity.getString("businesstype");
        // For "1", the whole model is also marked unchanged. For "0", only idno is reset. For any
        // other value, neither branch runs.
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
        // Writes the reset change state back to the cached model.
        this.getModel().updateCache();
        // 关闭时单据编号尚未保存,则回收编号
        DynamicObject faBill = FA_APPLY_QUERY_SERVICE.getFaBillByBillNo((String) this.getModel().getValue("billno"));
        if (faBill == null) {
            // The number is returned under the soefam_notgacapply rule together with the current
            // billno.
            CodeRuleService.recycleNumber("soefam_notgacapply", (String) this.getModel().getValue("billno"));
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // All tab handling is delegated; the plugin keeps no tab state of its own.
        FAApplicationService.tabSelectedHandle(tabSelectEvent, this.getView());
    }

    @SuppressWarnings("DuplicatedCode")
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        if ("depemp".equals(name)) {
            DynamicObject depemp = (DynamicObject) this.getModel().getValue("depemp");
            // Clearing the applicant returns early, so the other fields are left as they are.
            if (depemp == null) {
                return;
            }
            // 切换人员的时候清空组件信息
            FAApplicationService.clearFieldValue(this.getView(), this.getView().getModel().getDataEntity().getString("applyformtype"));
            // 校验同一申请人是否已有进行中的申请单
            DynamicObject sameApplicantBill = FA_APPLY_QUERY_SERVICE.isExistSameApplicant(depemp.getLong("person.id"), (String) this.getModel().getValue("applyformtype"), (Long) this.getModel().getValue("id"));
            if (sameApplicantBill != null) {
                this.getView().showErrorNotification(ResManager.loadKDString("%1$s当前已有进行中的不出国（境）申请单“%2$s”，不能再次发起申请。", "NotGACApplyPlugin_1", "sihc-soefam-formplugin", new Object[]{depemp.getString("person.name"), sameApplicantBill.getString("billno")}));
                // When the change event fires for this reset, it reaches the null check above and
                // returns there.
                this.getModel().setValue("depemp", null);
                return;
            }

            // Fill order: job data from depemp, then base data from the linked person, then the
            // material list for type "2".
            FAApplicationService.personInfoAssignment(depemp, this.getView());
            FAApplicationService.personBaseInfoAssignment(this.getView(), depemp.getDynamicObject("person"));
            FAApplicationService.faMaterialAssignment(this.getView(), "2");
        } else if ("businesstype".equals(name)) {
            // Only type "1" rebuilds the visa entry and the ID number. For every type, mailaddress
            // and applyreason are then cleared.
            if ("1".equals(this.getModel().getValue("businesstype"))) {
                FOR_APPLY_FORM_SERVICE.dealVisaEntity(this.getView());
                FOR_APPLY_FORM_SERVICE.dealIdNo(this.getView());
            }
            getView().getModel().setValue("mailaddress", null);
            getView().getModel().setValue("applyreason", null);
            if (this.getModel().getValue("filpermanage") != null) {
                // Setting "0" fires the certrecmethod branch below. Because "0" is not "1",
                // country, mailaddress, recipient and telephone are cleared, and because it is not
                // "2", subrecipient is cleared too.
                this.getView().getModel().setValue("certrecmethod", "0");
            }
        } else if ("idno".equals(name)) {
            String idNo = (String) this.getModel().getValue("idno");
            // A blank ID number is not validated.
            if (!StringUtils.isBlank(idNo)) {
                FOR_APPLY_FORM_SERVICE.validNumber(this.getView(), idNo);
            }
        } else if ("certrecmethod".equals(name)) {//领证方式
            // Example: "1" fills the contact details from the person and clears subrecipient. "2"
            // clears the four mail fields but keeps subrecipient.
            if ("1".equals(this.getView().getModel().getValue("certrecmethod"))) {
                //邮寄的话 获取当前人员信息
                DynamicObject depEmp = (DynamicObject) this.getModel().getValue("depemp");
                // With no applicant chosen, selecting mail leaves the contact fields as they are.
                if (depEmp != null) {
                    FAApplicationService.setContactInfo(this.getView(), depEmp.getDynamicObject("person"));
                }
            } else {
                getView().getModel().setValue("country", null);
                getView().getModel().setValue("mailaddress", null);
                getView().getModel().setValue("recipient", null);
                getView().getModel().setValue("telephone", null);
            }
            if (!"2".equals(this.getView().getModel().getValue("certrecmethod"))) {
                getView().getModel().setValue("subrecipient", null);
            }
        }
    }


    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        //当新增单据时，基础信息默认打开，否则默认折叠
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        Container baseInfo = this.getControl("fs_baseinfo");
        // The section is expanded only in ADDNEW status; view and edit open it collapsed.
        baseInfo.setCollapse(!OperationStatus.ADDNEW.equals(status));

        // 绑定公共组件的一些字段值
        Object depemp = this.getModel().getValue("depemp");
        // Base data is bound only when an applicant is set, as it comes from depemp's person.
        if (depemp != null) {
            FAApplicationService.personBaseInfoAssignment(this.getView(), ((DynamicObject) depemp).getDynamicObject("person"));
        }
        // 绑定附件控件
        FAApplicationService.faMaterialDownload(this.getView());
        // 设置页签可见性
        FAApplicationService.setTabVisible(this.getView());

        // 如果是终止审批,就隐藏掉提交按钮
        Object processStatus = this.getModel().getValue("processstatus");
        if (processStatus != null) {
            // The submit button is hidden when processstatus matches the terminated key and shown
            // for any other non-null status.
            this.getView().setVisible(!ForAffProcessStatusEnum.STATUS_TERM.getKey().equals(processStatus.toString()), "bar_submit");
        }
        // 固定材料模板列
        EntryGrid fAMaterialEntity = this.getView().getControl("famaterialentity");
        // The null check lets the step pass when the grid control is absent.
        Optional.ofNullable(fAMaterialEntity).ifPresent(entryGrid -> {
            entryGrid.setColumnProperty("famaterialtpl", "isFixed", Boolean.TRUE);
        });

        // 带有businessKey参数打开时，隐藏申请类型和状态标签
        String bizKey = (String) this.getView().getFormShowParameter().getCustomParam("businessKey");
        // Any non-null businessKey parameter hides these controls, whatever its value.
        if (bizKey != null) {
            this.getView().setVisible(Boolean.FALSE, "applytype","tosubmitlab", "completelab", "inapprovallab", "terminationlab");
        }
        // 业务类型为1且为暂存状态时处理签证分录
        if ("1".equals(this.getModel().getValue("businesstype"))) {
            String auditStatus = (String) this.getView().getModel().getValue("auditstatus");
            if ("A".equals(auditStatus)) {
                // Only a bill with business type "1" and audit status "A" has its visa entry
                // rebuilt while binding.
                FOR_APPLY_FORM_SERVICE.dealVisaEntity(this.getView());
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        FAApplicationService.clickHandle(evt, this.getView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the terProcess callback reloads the form, so the bill shows its status after
        // termination; other callbacks are ignored.
        if ("terProcess".equals(actionId)) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // 下载材料
        FAApplicationService.downFAMaterial(cellClickEvent, this.getView());
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        // 不做处理
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The plugin itself is passed along with the view, so the helper can act through this
        // plugin.
        FAApplicationService.afterDoOperationFormHandle(afterDoOperationEventArgs, this.getView(), this);
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        FAApplicationService.afterRemoveHandle(evt, this.getView());
    }

    @Override
    public void mark(AttachmentMarkEvent evt) {
        AttachmentMarkListener.super.mark(evt);
        String uid = evt.getUid();
        // Marks are mirrored onto a paired attachment id. Marking "abc-other" sets the same
        // description on "abc", and marking "abc" sets it on "abc-other".
        if (uid.contains("-other")) {
            AttachmentServiceHelper.mark(uid.replaceAll("-other", ""), evt.getDescription());
        } else {
            AttachmentServiceHelper.mark((uid + "-other"), evt.getDescription());
        }
    }

}
