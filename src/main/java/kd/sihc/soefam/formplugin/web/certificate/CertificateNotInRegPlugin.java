/*
 * Drives a form whose entry grid entryentity lists certificates being registered as not stored.
 * Rows come from CertificateNotInRegDomainService.getCertificateArray, which runs once before data
 * binding and again after the user picks certificates in the list opened by the addline operation;
 * before that second run, the picked primary keys are stored in the form's idList custom
 * parameter. For sihc_precheck, the permission check is moved to the notinreg operation of
 * soefam_certificate and uses every row's certificate id. Rows whose certificate id is not among
 * the successful keys are then removed. The batch button cancels its tips when no grid row is
 * selected.
 */
package kd.sihc.soefam.formplugin.web.certificate;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sihc.soebs.business.form.SoeAbstractFormPlugin;
import kd.sihc.soebs.business.form.events.BeforeCheckAuthorEventArgs;
import kd.sihc.soebs.business.form.events.PreAfterDoOperationEventArgs;
import kd.sihc.soefam.business.domain.certificate.CertificateMgDomainService;
import kd.sihc.soefam.business.domain.certificate.CertificateNotInRegDomainService;
import kd.sihc.soefam.business.formservice.CertificateserFormService;
import kd.sihc.soefam.business.formservice.FilPersonListFormService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 *
 * @description 未入库证照 form
 */
public class CertificateNotInRegPlugin extends SoeAbstractFormPlugin implements TipsListener {

    /**
     * The services are held in static fields, so one instance of each is shared by every form that
     * uses this plugin class.
     */
    private static final CertificateserFormService CERTIFICATESERFORMSERVICE = ServiceFactory.getService(CertificateserFormService.class);

    private static final CertificateNotInRegDomainService CERTIFICATENOTINREGDOMAINSERVICE = CertificateNotInRegDomainService.init();
    private static final FilPersonListFormService FIL_PERSON_LIST_FORM_SERVICE = ServiceFactory.getService(FilPersonListFormService.class);
    private static final CertificateMgDomainService CERTIFICATEMGDOMAINSERVICE = CertificateMgDomainService.init();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 证照编号、批量按钮添加点击监听
        this.addClickListeners("certnumber", "batch");
        // 批量按钮注册提示监听
        Button batch = this.getControl("batch");
        // Registering this plugin as the tips listener sends the batch button's tips through
        // beforeShowTips, which can cancel them.
        batch.addTipsListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if ("deleteentry".equals(operate.getOperateKey())) {
            // 删除行前校验分录行，校验不通过则取消操作
            boolean entryEntity = this.FIL_PERSON_LIST_FORM_SERVICE.checkEntityRow(this.getView(), "entryentity");
            // A true result from checkEntityRow cancels the deletion; false lets deleteentry run.
            if (entryEntity) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        if ("addline".equals(key)) {
            //查询证照：排除分录中已有的证照
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Each row's certificate id is read through the certificateentity reference, so
            // certificates already listed are kept out of the picker.
            List<Long> certificateIds = entryEntity.stream().map(entry -> entry.getLong("certificateentity.id")).collect(Collectors.toList());
            QFilter filter = new QFilter("id", "not in", certificateIds);
            // 库存状态为 A
            filter.and(new QFilter("stockstatus", "=", "A"));
            // The callback key close_addcertifcate is what closedCallBack matches, so the two
            // strings must stay identical.
            ListShowParameter certificateShowParam = CERTIFICATESERFORMSERVICE.getCertificateListShowParameter(new CloseCallBack(this, "close_addcertifcate"), ResManager.loadKDString("未入库证照", "CertificateInRegPlugin_3", "sihc-soefam-formplugin", new Object[0]), filter);
            this.getView().showForm(certificateShowParam);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Fills the grid on first display; closedCallBack reuses the same path after a pick.
        this.entryAssignment();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("close_addcertifcate".equals(actionId)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // A null return data leaves the grid and the idList parameter untouched.
            if (selectedRows != null) {
                // Each primary key is cast to Long, so the list must return Long keys or the cast
                // fails.
                List<Long> ids = selectedRows.stream().map(selectRow -> (Long) selectRow.getPrimaryKeyValue()).collect(Collectors.toList());
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                formShowParameter.setCustomParam("idList",ids);
                // initContent appends after the rows already present, so earlier rows are kept and
                // the new ones go at the end.
                this.entryAssignment();
            }
        }
    }

    /**
     * 初始化内容
     */
    private void initContent(final DynamicObject[] certificateArray) {
        // num starts at the current row count, so the batch-created rows are written from that
        // index on; with 2 existing rows and 3 certificates, rows 2, 3 and 4 are filled.
        int num = this.getModel().getEntryRowCount("entryentity");
        // An empty array creates no rows, and the loop below does nothing.
        if (certificateArray.length != 0) {
            this.getModel().batchCreateNewEntryRow("entryentity", certificateArray.length);
        }
        for (DynamicObject certificate : certificateArray) {
            updateModelValue(certificate, num);
            num++;
        }
    }

    /**
     * Copies one certificate into grid row index: the certificate reference, its filperson value,
     * and the certinfo number, sign date, validity date, sign organisation, sign place and
     * remarks.
     */
    private void updateModelValue(final DynamicObject certificate, final int index) {
        this.getModel().setValue("certificateentity", certificate, index);
        this.getModel().setValue("filpermanage", certificate.get("filperson"), index);
        this.getModel().setValue("certnumber", certificate.getString("certinfo.certnumber"), index);
        this.getModel().setValue("signdate", certificate.get("certinfo.signdate"), index);
        this.getModel().setValue("pervaldate", certificate.get("certinfo.pervaldate"), index);
        this.getModel().setValue("signorg", certificate.get("certinfo.signorg"), index);
        this.getModel().setValue("signplace", certificate.get("certinfo.signplace"), index);
        this.getModel().setValue("remarks", certificate.get("certinfo.remarks"), index);
    }

    @Override
    public void beforeCheckAuthor(BeforeCheckAuthorEventArgs eventArgs) {
        super.beforeCheckAuthor(eventArgs);
        // For sihc_precheck, permission is checked against the notinreg operation of
        // soefam_certificate for the certificate ids of all grid rows, not against this form.
        if ("sihc_precheck".equals(eventArgs.getOption().getOperateKey())) {
            eventArgs.setOperationKey("notinreg");
            eventArgs.setEntityNumber("soefam_certificate");
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            eventArgs.setIds(entity.stream().map(obj -> obj.getLong("certificateentity.id")).toArray());
        }
    }

    @Override
    public void preAfterDoOperation(PreAfterDoOperationEventArgs preAfterDoOperationEventArgs) {
        super.preAfterDoOperation(preAfterDoOperationEventArgs);
        // Every operation passing this hook gets the operation key confirm, whatever key it
        // started with.
        preAfterDoOperationEventArgs.setOperationKey("confirm");
    }

    @Override
    public void doRemoveFailRow(OperationResult operationResult, AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.doRemoveFailRow(operationResult, afterDoOperationEventArgs);
        if ("sihc_precheck".equals(afterDoOperationEventArgs.getOperateKey())) {
            // The successful keys go into a map keyed by themselves so each row check is a hash
            // lookup; the merge function keeps the first of any duplicate key instead of throwing.
            Map<Object, Object> successIdMap = operationResult.getSuccessPkIds().stream()
                .collect(Collectors.toMap(obj -> obj, Function.identity(), (v1, v2) -> v1));
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            // Removing from the data entity's own collection drops the failed rows from the model;
            // a row is kept only if its certificate id is a successful key.
            dynamicObjectCollection.removeIf(nextObj -> !successIdMap.containsKey(nextObj.getDynamicObject("certificateentity").get("id")));
        }
    }

    @Override
    public void updateOperationResult(OperationResult operationResult, String operationKey) {
        super.updateOperationResult(operationResult,operationKey);
        // 非单条数据时，收集出错数据的主键并更新操作结果
        if (Objects.nonNull(operationResult) && operationResult.getBillCount() != 1) {
            // Each error entry is cast to OperateInfo and its primary key collected; a null error
            // list leaves the key list empty, and the update still runs.
            final List<Object> pkValueList = Lists.newArrayListWithCapacity(operationResult.getBillCount());
            Optional.ofNullable(operationResult.getAllErrorOrValidateInfo()).ifPresent(errorValidate -> errorValidate.forEach(result -> {
                OperateInfo operateInfo = (OperateInfo)result;
                Object pkValue = operateInfo.getPkValue();
                pkValueList.add(pkValue);
            }));
            CERTIFICATEMGDOMAINSERVICE.updateOperationResult(operationResult, pkValueList.toArray());
        }
    }

    /**
     * 未选择分录行时提示并取消
     *
     * @param beforeShowTipsEvent beforeShowTipsEvent
     */
    @Override
    public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
        EntryGrid entryGrid = getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CertificateInRegPlugin_2", "sihc-soefam-formplugin", new Object[0]));
            // Cancelling the event keeps the batch button's tips from showing.
            beforeShowTipsEvent.setCancel(true);
        }
    }

    /**
     * Required by TipsListener; nothing happens after tips are shown.
     */
    @Override
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {
    }

    /**
     * Called from beforeBindData and closedCallBack; each call asks the domain service for a
     * certificate array based on the current view and appends it to the grid.
     */
    public void entryAssignment() {
        DynamicObject[] certificateArray = CERTIFICATENOTINREGDOMAINSERVICE.getCertificateArray(this.getView());
        initContent(certificateArray);
    }

}
