/*
 * Collects certificates into an entry grid and runs an outbound registration check on them.
 * entryAssignment appends the certificates the domain service returns for this view, on first bind
 * and again after the user picks more from a list opened by addline; the picked ids travel through
 * the idList custom parameter. For sihc_precheck, the authority check is redirected to the outreg
 * operation on the certificate entity for the ids in the grid. Afterwards, rows that did not
 * succeed are removed, and the follow-up operation key is set to confirm. The batch button's tips
 * are cancelled unless grid rows are selected.
 */
package kd.sihc.soefam.formplugin.web.certificate;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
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
import kd.sihc.soefam.business.domain.certificate.CertificateOutRegDomainService;
import kd.sihc.soefam.business.formservice.CertificateserFormService;
import kd.sihc.soefam.business.formservice.FilPersonListFormService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.certificate.CertificateConstants;
import kd.sihc.soefam.common.constants.certificate.CertificateOutRegConstants;

public class CertOutRegBoxPlugin extends SoeAbstractFormPlugin implements CertificateConstants, CertificateOutRegConstants, TipsListener {

    /**
     * These services are shared by every plugin instance and created once when the class loads.
     */
    private static final CertificateserFormService CERTIFICATESERFORMSERVICE =
        ServiceFactory.getService(CertificateserFormService.class);

    private static final FilPersonListFormService FIL_PERSON_LIST_FORM_SERVICE =
        ServiceFactory.getService(FilPersonListFormService.class);

    private static final CertificateMgDomainService CERTIFICATEMGDOMAINSERVICE =
        CertificateMgDomainService.init();

    private static final CertificateOutRegDomainService CERTIFICATEOUTREGDOMAINSERVICE =
        CertificateOutRegDomainService.init();

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        addItemClickListeners("advcontoolbarap");
        addClickListeners("batch");
        Button batch = this.getControl("batch");
        // The plugin listens to the batch button's tips itself, so beforeShowTips can cancel them.
        batch.addTipsListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The grid is filled before binding, from the certificates the domain service returns for
        // this view.
        this.entryAssignment();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        if ("deleteentry".equals(operate.getOperateKey())) {
            // Deleting entry rows is cancelled whenever the helper returns true for the
            // entryentity grid.
            boolean entryEntity = FIL_PERSON_LIST_FORM_SERVICE.checkEntityRow(getView(), "entryentity");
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
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // Certificates already in the grid are left out of the picker, so none can be added
            // twice. Only certificates with stock status "C" are offered.
            List<Long> certificateIds = entryEntity.stream()
                .map(entry -> entry.getLong("certificateentity.id"))
                .collect(Collectors.toList());
            QFilter filter = new QFilter("id", "not in", certificateIds);
            filter.and(new QFilter("stockstatus", "=", "C"));

            ListShowParameter certificateShowParam = CERTIFICATESERFORMSERVICE
                .getCertificateListShowParameter(
                    new CloseCallBack(this, "close_addcertifcate"),
                    ResManager.loadKDString("待出库证照", "CertOutRegBoxPlugin_0", "sihc-soefam-formplugin", new Object[0]),
                    filter);
            certificateShowParam.setCustomParam("isShowCertNumber", "1");
            // The list reports its selection back through closedCallBack with the action id
            // close_addcertifcate.
            getView().showForm(certificateShowParam);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("close_addcertifcate".equals(actionId)) {
            ListSelectedRowCollection selectedRows =
                (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // A null return leaves the grid unchanged.
            if (selectedRows != null) {
                List<Long> ids = selectedRows.stream().map(selectRow -> (Long)selectRow.getPrimaryKeyValue())
                    .collect(Collectors.toList());
                // The picked primary keys are stored in idList before the refill. entryAssignment
                // appends rows, so the rows already in the grid stay.
                this.getView().getFormShowParameter().setCustomParam("idList", ids);
                this.entryAssignment();
            }
        }
    }

    @Override
    public void beforeCheckAuthor(BeforeCheckAuthorEventArgs eventArgs) {
        super.beforeCheckAuthor(eventArgs);
        if ("sihc_precheck".equals(eventArgs.getOption().getOperateKey())) {
            // The sihc_precheck authority check is redirected to the outreg operation on
            // soefam_certificate. It checks the certificate ids in the grid rather than this
            // form's own data.
            eventArgs.setOperationKey("outreg");
            eventArgs.setEntityNumber("soefam_certificate");
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            List<Long> certificateIdList =
                entity.stream().map(obj -> obj.getLong("certificateentity.id")).collect(Collectors.toList());
            eventArgs.setIds(certificateIdList.toArray());
        }

    }

    @Override
    public void updateOperationResult(OperationResult operationResult, String operationKey) {
        super.updateOperationResult(operationResult, operationKey);
        // A null result or a single-bill result is left as the base class set it; only multi-bill
        // results are passed on.
        if (operationResult == null || operationResult.getBillCount() == 1) {
            return;
        }
        // Gathers the primary key of each error or validation entry. For example, three
        // certificates with one failing give a list holding only that certificate's key, which
        // goes to the domain service together with the result.
        List<Object> pkValueList = Lists.newArrayListWithCapacity(operationResult.getBillCount());
        Optional.ofNullable(operationResult.getAllErrorOrValidateInfo()).ifPresent(errorValidate -> {
            errorValidate.forEach(result -> {
                OperateInfo operateInfo = (OperateInfo)result;
                Object pkValue = operateInfo.getPkValue();
                pkValueList.add(pkValue);
            });
        });
        CERTIFICATEMGDOMAINSERVICE.updateOperationResult(operationResult, pkValueList.toArray());
    }

    @Override
    public void doRemoveFailRow(OperationResult operationResult,
        AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.doRemoveFailRow(operationResult, afterDoOperationEventArgs);
        if ("sihc_precheck".equals(afterDoOperationEventArgs.getOperateKey())) {
            // The success keys go into a map that is used as a set. The merge function keeps the
            // first of any duplicate keys instead of throwing.
            Map<Object, Object> successIdMap = operationResult.getSuccessPkIds().stream()
                .collect(Collectors.toMap(obj -> obj, Function.identity(), (v1, v2) -> v1));
            DynamicObjectCollection dynamicObjectCollection =
                getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            // Every grid row whose certificate id is not among the successes is removed, so only
            // certificates that passed the check remain.
            dynamicObjectCollection.removeIf(
                nextObj -> !successIdMap.containsKey(nextObj.getDynamicObject("certificateentity").get("id")));
        }
    }

    @Override
    public void preAfterDoOperation(PreAfterDoOperationEventArgs preAfterDoOperationEventArgs) {
        super.preAfterDoOperation(preAfterDoOperationEventArgs);
        // Sets confirm as the operation key for the step that follows the operation.
        preAfterDoOperationEventArgs.setOperationKey("confirm");
    }

    @Override
    public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // 是否存在选中
        int[] selectRows = entryGrid.getSelectRows();
        // With no grid row selected, a notification is shown and the tips are cancelled.
        if (selectRows.length == 0) {
            //请选择要执行的数据。
            String executeData = ResManager.loadKDString("请选择要执行的数据。", "CertificateInRegPlugin_2",
                "sihc-soefam-formplugin", new Object[0]);
            getView().showTipNotification(executeData);
            beforeShowTipsEvent.setCancel(true);
        }
    }

    /**
     * Nothing happens after the tips are shown; TipsListener requires the method.
     */
    @Override
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {}

    private void entryAssignment() {
        DynamicObject[] dynamicObjects =
            CERTIFICATEOUTREGDOMAINSERVICE.getCertificateArray(this.getView());
        // New rows go after the existing ones. With 2 rows present and 3 certificates returned,
        // they are written at indexes 2, 3 and 4.
        int rows = this.getModel().getEntryRowCount("entryentity");
        try {
            // 拿到选中证照
            for (DynamicObject dynamicObject : dynamicObjects) {
                this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("certificateentity", dynamicObject, rows);
                // Each row takes the certificate and its filperson value. It also takes the
                // certificate number when certificate info exists.
                this.getModel().setValue("filpermanage", dynamicObject.get("filperson"), rows);
                DynamicObject certInfo = dynamicObject.getDynamicObject("certinfo");
                if (certInfo != null) {
                    this.getModel().setValue("certnumber", certInfo.get("certnumber"), rows);
                }
                rows++;
            }
        } catch (Exception e) {
            // On any failure the loop stops and the row at the current index, the one being
            // filled, is deleted. Rows written before it stay.
            this.getModel().deleteEntryRow("entryentity", rows);
        }
    }

}
