/*
 * Fills and manages a grid of certificates waiting to be lent out, each row tied to its latest
 * linked application record (faid). When data is bound, and again after certificates are picked,
 * entryAssignment reads the "idList" custom parameter, queries the certificates in a fixed sort
 * order and appends one row per certificate. Add-line opens a certificate picker whose close
 * callback rewrites idList and appends more rows. The relevancy-apply click opens a single-select
 * lookup of that certificate's applications; a pick writes faid into the current row, and
 * propertyChanged then refreshes receiver. The precheck operation is authorised against the
 * certificate entity, and rows whose certificate did not pass are removed afterwards.
 */
package kd.sihc.soefam.formplugin.web.certificate;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.form.SoeAbstractFormPlugin;
import kd.sihc.soebs.business.form.events.BeforeCheckAuthorEventArgs;
import kd.sihc.soebs.business.form.events.PreAfterDoOperationEventArgs;
import kd.sihc.soefam.business.domain.certificate.CertificateLendDomainService;
import kd.sihc.soefam.business.domain.certificate.CertificateMgDomainService;
import kd.sihc.soefam.business.domain.faapply.FaApplyDomainService;
import kd.sihc.soefam.business.formservice.CertificateserFormService;
import kd.sihc.soefam.business.formservice.FilPersonListFormService;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * The tips listener is registered only on the batch button, so beforeShowTips applies to that
 * button.
 */
public class CertloancheckPlugin extends SoeAbstractFormPlugin implements RowClickEventListener, TipsListener {

    /**
     * All service fields are static, so every form instance using this plugin shares the same
     * service objects.
     */
    private static final CertificateserFormService CERTIFICATESERFORMSERVICE =
            ServiceFactory.getService(CertificateserFormService.class);

    private static final FilPersonListFormService FILPERSONLISTFORMSERVICE =
            ServiceFactory.getService(FilPersonListFormService.class);

    private static final CertificateQueryService CERTIFICATEQUERYSERVICE = new CertificateQueryService();
    private static final CertificateLendDomainService CERTIFICATELENDDOMAINSERVICE = new CertificateLendDomainService();
    private static final CertificateMgDomainService CERTIFICATEMGDOMAINSERVICE = CertificateMgDomainService.init();
    private static final FaApplyDomainService FAAPPLYDOMAINSERVICE = new FaApplyDomainService();
    private static final FaApplyQueryService FA_APPLY_QUERY_SERVICE = ServiceFactory.getService(FaApplyQueryService.class);


    /**
     * Action id set on the close callback in showList and matched in closedCallBack, where the
     * chosen application is written into the grid's current row.
     */
    private static final String CART_CERT_CLOSE = "CART_CERT_CLOSE";

    @Override
    public void registerListener(final EventObject eventObject) {
        super.registerListener(eventObject);
        addItemClickListeners("advcontoolbarap");
        addClickListeners("relevancyapply", "batch");

        final Button batch = this.getControl("batch");
        // Lets beforeShowTips cancel the batch button's tips when no grid rows are selected.
        batch.addTipsListener(this);

        addClickListeners("btnok");

    }

    @Override
    public void beforeBindData(final EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Rows are created before binding so the form opens already filled; the idList custom
        // parameter must be present, because a null value makes its toString call throw.
        entryAssignment();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A pageSource of "1" hides the add and delete line buttons; beforeDoOperation also
        // forwards this parameter to every operation.
        if ("1".equals(formShowParameter.getCustomParam("pageSource"))) {
            this.getView().setVisible(Boolean.FALSE, "addline", "deleteline");
        }
    }

    @Override
    public void beforeClick(final BeforeClickEvent evt) {
        super.beforeClick(evt);
        final Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            // The click event is handed to checkEffectLicense, so the license check runs before
            // the OK click is handled.
            CERTIFICATELENDDOMAINSERVICE.checkEffectLicense(this.getView(), evt);
        }
    }

    @Override
    public void beforeCheckAuthor(BeforeCheckAuthorEventArgs eventArgs) {
        super.beforeCheckAuthor(eventArgs);
        // Precheck permission is checked as "regloan" on soefam_certificate, using the certificate
        // ids of every grid row rather than this form's own id; for example, rows holding
        // certificates 11 and 12 give ids [11, 12].
        if ("sihc_precheck".equals(eventArgs.getOption().getOperateKey())) {
            eventArgs.setOperationKey("regloan");
            eventArgs.setEntityNumber("soefam_certificate");
            final DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            List<Long> certificateIdList = entity.stream().map(obj -> obj.getLong("certificateentity.id")).collect(
                    Collectors.toList());
            eventArgs.setIds(certificateIdList.toArray());
        }
    }

    @Override
    public void updateOperationResult(OperationResult operationResult, String operationKey) {
        super.updateOperationResult(operationResult, operationKey);
        if (Objects.nonNull(operationResult)) {
            // The extra handling runs only when the bill count is not 1. It collects the primary
            // key of each error or validation entry, keeping duplicates, and hands them to the
            // certificate service.
            if (operationResult.getBillCount() != 1) {
                List<Object> pkValueList = Lists.newArrayListWithCapacity(operationResult.getBillCount());
                Optional.ofNullable(operationResult.getAllErrorOrValidateInfo()).ifPresent(errorValidate -> errorValidate
                        .forEach((result) -> {
                            // Assumes every error or validation entry is an OperateInfo; any other
                            // type would fail this cast.
                            OperateInfo operateInfo = (OperateInfo) result;
                            Object pkValue = operateInfo.getPkValue();
                            pkValueList.add(pkValue);
                        }));
                CERTIFICATEMGDOMAINSERVICE.updateOperationResult(operationResult, pkValueList.toArray());

            }
        }
    }
    @Override
    public void doRemoveFailRow(OperationResult operationResult, AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.doRemoveFailRow(operationResult, afterDoOperationEventArgs);
        if ("sihc_precheck".equals(afterDoOperationEventArgs.getOperateKey())) {
            // Success ids become a set-like map; the merge function keeps the first value, so
            // duplicate ids do not make toMap throw.
            Map<Object, Object> successIdMap = operationResult.getSuccessPkIds().stream().collect(
                    Collectors.toMap(obj -> obj, Function.identity(), (v1, v2) -> v1));
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            // Drops rows whose certificate did not succeed; for example, rows for 11, 12 and 13
            // with successes [11, 13] leave 11 and 13. The match uses equals, so the success ids
            // and certificate ids must be the same type.
            dynamicObjectCollection.removeIf(nextObj -> !successIdMap.containsKey(nextObj.getDynamicObject("certificateentity").get("id")));
        }
    }

    @Override
    public void preAfterDoOperation(PreAfterDoOperationEventArgs preAfterDoOperationEventArgs) {
        super.preAfterDoOperation(preAfterDoOperationEventArgs);
        // Every operation is reported as "confirm", whatever key arrives.
        preAfterDoOperationEventArgs.setOperationKey("confirm");
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final AbstractOperate operate = (AbstractOperate) args.getSource();
        if ("deleteentry".equals(operate.getOperateKey())) {
            // A deleteentry operation is cancelled whenever checkEntityRow returns true for the
            // grid.
            final boolean hasEntryRow = FILPERSONLISTFORMSERVICE.checkEntityRow(this.getView(), "entryentity");
            if (hasEntryRow) {
                args.setCancel(true);
            }
        }
        // Runs for every operation, so code on the operation side can read pageSource.
        operate.getOption().setVariableValue("pageSource", this.getView().getFormShowParameter().getCustomParam("pageSource"));
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String key = afterDoOperationEventArgs.getOperateKey();
        if ("addline".equals(key)) {
            // Add-line does not add a row here. It opens a picker instead, and its result is
            // handled under "close_addcertifcate".
            final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            final List<Long> certificateIds =
                    entryEntity.stream().map(entry -> entry.getLong("certificateentity.id")).collect(Collectors.toList());
            // Certificates already in the grid are excluded and only those with managestatus "B"
            // are offered, so picks cannot repeat existing rows.
            final QFilter filter = new QFilter("id", "not in", certificateIds);
            filter.and(new QFilter("managestatus", QCP.equals, "B"));
            final ListShowParameter certificateShowParam =
                    CERTIFICATESERFORMSERVICE.getCertificateListShowParameter(new CloseCallBack(this, "close_addcertifcate"),
                            ResManager.loadKDString("待借出证照", "CertloancheckPlugin_0", "sihc-soefam-formplugin", new Object[0]), filter);
            certificateShowParam.setCustomParam("isShowCertNumber", "1");
            this.getView().showForm(certificateShowParam);
        } else if ("confirm".equals(key) && ((FormOperate) afterDoOperationEventArgs.getSource()).getOption().containsVariable("taskIds")) {
            List<Long> taskIds = JSON.parseArray(
                    ((FormOperate) afterDoOperationEventArgs.getSource()).getOption().getVariableValue("taskIds"), Long.class);
            this.getView().returnDataToParent(taskIds);
        }
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Control source = (Control) evt.getSource();
        final String key = source.getKey();
        // The relevancy-apply action works on the grid's current row, whose certificate id selects
        // the applications to list.
        final int index = this.getView().getModel().getEntryCurrentRowIndex("entryentity");
        if ("relevancyapply".equals(key)) {
            Long pkValue = this.getView().getModel().getEntryEntity("entryentity").get(index).getDynamicObject(
                    "certificateentity").getLong("id");
            DynamicObject[] dynamicObjects = CERTIFICATELENDDOMAINSERVICE.getFaidsByCertId(pkValue);
            // A null lookup result still opens the list, with an empty id list as its filter.
            if (null != dynamicObjects) {
                List<Long> faIds = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("faid")).collect(
                        Collectors.toList());
                showList("soefam_faapplication", faIds);
            } else {
                showList("soefam_faapplication", new ArrayList<>());
            }
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        final int index = this.getView().getModel().getEntryCurrentRowIndex("entryentity");
        if (CART_CERT_CLOSE.equals(actionId)) {
            // Null or empty return data means nothing was picked, and the row is left unchanged.
            if (closedCallBackEvent.getReturnData() != null && closedCallBackEvent.getReturnData() != "") {
                final ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                // Only the first selected row is used; showList opens the lookup single-select.
                final Object primaryKeyValue = listSelectedRowCollection.get(0).getPrimaryKeyValue();
                final DynamicObject dynamicObject = FAAPPLYDOMAINSERVICE.getApplyformtype(primaryKeyValue);
                // Writes into the current row; the faid change is what propertyChanged reacts to
                // when it fills receiver.
                this.getView().getModel().setValue("faid", dynamicObject.get("id"), index);
                this.getView().getModel().setValue("applyformtype", dynamicObject.get("applyformtype"), index);
            }
        } else if ("close_addcertifcate".equals(actionId)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // A null selection, which happens when the picker closes without a pick, leaves the
            // grid as it is.
            if (selectedRows != null) {
                List<Long> ids = selectedRows.stream().map(selectRow -> (Long) selectRow.getPrimaryKeyValue()).collect(
                        Collectors.toList());
                // idList is replaced with only the new picks, and entryAssignment appends them
                // after the existing rows, so earlier rows stay. For example, picks 101 and 102
                // give the list [101, 102].
                this.getView().getFormShowParameter().setCustomParam("idList", ids);
                entryAssignment();
            }
        }
    }

    /**
     * Opens a modal, single-select 900x600 lookup of pageName records limited to ids in faIds;
     * closing it returns to closedCallBack under CART_CERT_CLOSE.
     */
    private void showList(String pageName, List<Long> faIds) {
        final ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setMultiSelect(false);
        listShowParameter.setBillFormId(pageName);
        listShowParameter.setFormId("bos_listf7");
        // The ids go in twice: as a custom parameter for the opened form, and as the list filter
        // that restricts the rows shown.
        listShowParameter.setCustomParam("faIds", faIds);
        listShowParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, faIds));
        final OpenStyle style = new OpenStyle();
        final StyleCss cssValue = new StyleCss();
        cssValue.setWidth("900px");
        cssValue.setHeight("600px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        listShowParameter.setOpenStyle(style);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setLookUp(true);
        listShowParameter.setHasRight(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setCaption(ResManager.loadKDString("外事申请", "CertreturnregPlugin_0", "sihc-soefam-formplugin", new Object[0]));
        listShowParameter.setCloseCallBack(new CloseCallBack(this, CART_CERT_CLOSE));
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // With no grid row selected, a notification is shown and the batch button's tips are
        // cancelled.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "CertificateInRegPlugin_2", "sihc-soefam-formplugin", new Object[0]));
            beforeShowTipsEvent.setCancel(true);
        }
    }

    @Override
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {

    }
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // 关联外事申请
        String propName = args.getProperty().getName();
        // On a faid change, the application is loaded and converted to text, which goes into
        // receiver as a LocaleString. The row used is the current row index, not a row taken from
        // args.
        if (HRStringUtils.equals(propName, "faid")) {
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            Long faId = getModel().getEntryEntity("entryentity").get(rowIndex).getLong("faid");
            DynamicObject faObj = FA_APPLY_QUERY_SERVICE.getFaBillById(faId);
            String receiverName = FAAPPLYDOMAINSERVICE.applyFormTypeToString(faObj);
            getModel().setValue("receiver", new LocaleString(receiverName), rowIndex);
        }
    }

    public void entryAssignment() {
        // The parameter is parsed as JSON after toString, so a List<Long> set by closedCallBack
        // works. For example, [101, 102] prints as "[101, 102]", which parses back to the same
        // ids.
        List<Long> idList = JSON.parseArray(this.getView().getFormShowParameter().getCustomParam("idList").toString(), Long.class);
        List<String> propList = Arrays.asList("certinfo", "filperson", "concerttype", "recentfaid", "onfilenum");
        String properties = String.join(",", propList);
        // Rows come out in this query order, not in idList order: cadre-file rule sort, then user
        // sort, then person type number, then a descending registration-scope date, then filing
        // person.
        DynamicObject[] dynamicObjects = CERTIFICATEQUERYSERVICE.queryById(properties, idList, null,
                "filperson.cadrefile.rulesortnum asc,filperson.cadrefile.usersortnum asc,filperson.recpersontype.number asc,"
                        + "filperson.iregscopedate desc,filperson asc");

        // Maps each certificate id to its newest linked faid; certificates with no link are
        // missing from the map and get no faid in their row.
        Map<Long, Long> newFaidsMap = CERTIFICATELENDDOMAINSERVICE.getnewFaidsByCertId(idList);
        List<Long> faIds = new ArrayList<>(newFaidsMap.values());
        Map<Long, DynamicObject> applyFormTypeMap = FAAPPLYDOMAINSERVICE.getApplyformtypes(faIds);
        // Starts from the current row count, so each row created in the loop is filled at the
        // index where it was appended, after any existing rows.
        int rows = getModel().getEntryRowCount("entryentity");
        try {
            // Creates one entry row per certificate found, filled from the sorted query result; an
            // error deletes only the row being filled at that point.
            for (int index = 0; index < dynamicObjects.length; index++) {
                getModel().createNewEntryRow("entryentity");
                getModel().setValue("certificateentity", dynamicObjects[index], rows);
                getModel().setValue("certinfo", dynamicObjects[index].getDynamicObject("certinfo"), rows);
                getModel().setValue("filpermanage", dynamicObjects[index].get("filperson"), rows);
                Long faId = newFaidsMap.get(dynamicObjects[index].getLong("id"));
                if (Objects.nonNull(faId)) {
                    getModel().setValue("faid", faId, rows);
                    // If a faid has no entry in applyFormTypeMap, get returns null and this line
                    // throws; the catch then deletes that row and the loop ends, so the remaining
                    // certificates are not added.
                    Object applyFormType = applyFormTypeMap.get(faId).get("applyformtype");
                    // relevancyapply gets text built from the applyformtype field value, while
                    // receiver below gets text built from the whole application object passed to
                    // the same service method.
                    String recentFaIdName = FAAPPLYDOMAINSERVICE.applyFormTypeToString(applyFormType);
                    getModel().setValue("relevancyapply", recentFaIdName, rows);
                    String receiverName = FAAPPLYDOMAINSERVICE.applyFormTypeToString(applyFormTypeMap.get(faId));
                    getModel().setValue("receiver", receiverName, rows);
                }
                rows += 1;
            }
        } catch (final Exception ex) {
            getModel().deleteEntryRow("entryentity", rows);
        }
    }
}
