/*
 * Drives the certificate return registration form, whose entry grid "entryentity" holds one row
 * per certificate being returned. Before binding, entryAssignment appends rows for the ids in the
 * "idList" custom parameter. Two close callbacks add further certificates or link a
 * foreign-affairs application to the current row. The "addline" operation opens a certificate
 * picker, and clicking "relevancyapply" opens the linked applications. For the "sihc_precheck"
 * operation, the authority check runs against the listed certificates, rows that fail are removed
 * afterwards, and a "confirm" result can hand "taskIdList" back to the parent view.
 */
package kd.sihc.soefam.formplugin.web.certificate;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import kd.bos.orm.query.QFilter;
import kd.sihc.soebs.business.form.SoeAbstractFormPlugin;
import kd.sihc.soebs.business.form.events.BeforeCheckAuthorEventArgs;
import kd.sihc.soebs.business.form.events.PreAfterDoOperationEventArgs;
import kd.sihc.soefam.business.domain.certificate.CertificateMgDomainService;
import kd.sihc.soefam.business.domain.certificate.CertificateReturnDomainService;
import kd.sihc.soefam.business.domain.faapply.FaApplyDomainService;
import kd.sihc.soefam.business.formservice.CertificateserFormService;
import kd.sihc.soefam.business.formservice.FilPersonListFormService;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * hr-soefam-formplugin
 *
 * @description:客户端插件：证照归还
 **/
public class CertReturnPlugin extends SoeAbstractFormPlugin implements RowClickEventListener, TipsListener {

    /**
     * Static, so one instance of each service is shared by every instance of this plugin.
     */
    private static final CertificateserFormService CERTIFICATESERFORMSERVICE = ServiceFactory.getService(CertificateserFormService.class);

    private static final FilPersonListFormService FILPERSONLISTFORMSERVICE = ServiceFactory.getService(FilPersonListFormService.class);

    private static final CertificateQueryService CERTIFICATEQUERYSERVICE = new CertificateQueryService();
    private static final CertificateReturnDomainService CERTIFICATERETURNDOMAINSERVICE = new CertificateReturnDomainService();
    private static final CertificateMgDomainService CERTIFICATEMGDOMAINSERVICE = CertificateMgDomainService.init();
    private static final FaApplyDomainService FAAPPLYDOMAINSERVICE=new FaApplyDomainService();


    /**
     * Action id for the application list opened by showList, which closedCallBack tells apart from
     * "close_addcertifcate".
     */
    private static final String CART_CERT_CLOSE = "CART_CERT_CLOSE";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("relevancyapply", "batch");
        // The tips listener lets beforeShowTips block the batch button's tip when no entry row is
        // selected.
        Button batch = this.getControl("batch");
        batch.addTipsListener(this);
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        //根据传入的ID，查询数据展示在单据上
        entryAssignment();
        // Records the app id from the show parameter as the request source.
        this.getModel().setValue("req_source", this.getView().getFormShowParameter().getAppId());
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            // The domain service receives the click event itself, so it decides whether the OK
            // click proceeds.
            CERTIFICATERETURNDOMAINSERVICE.checkEffectLicense(this.getView(),evt);
        }
    }

    @Override
    public void beforeCheckAuthor(BeforeCheckAuthorEventArgs eventArgs) {
        super.beforeCheckAuthor(eventArgs);
        // For the precheck, permission is checked as "returnreg" on "soefam_certificate" against
        // the certificate id of each entry row, not against this form.
        if("sihc_precheck".equals(eventArgs.getOption().getOperateKey())){
            eventArgs.setOperationKey("returnreg");
            eventArgs.setEntityNumber("soefam_certificate");
            DynamicObjectCollection entity =getModel().getEntryEntity("entryentity");
            List<Long> certificateIdList = entity.stream().map(obj -> obj.getLong("certificateentity.id")).collect(Collectors.toList());
            eventArgs.setIds(certificateIdList.toArray());
        }

    }
    @Override
    public void updateOperationResult(OperationResult operationResult, String operationKey) {
        super.updateOperationResult(operationResult, operationKey);
        if (operationResult != null) {
            // With exactly one bill, the result is left as the superclass set it.
            if (operationResult.getBillCount() == 1) {
                return;
            }
            // Otherwise the primary key of every error or validation entry is collected, e.g.
            // three bills with two failures give two keys, and the keys are handed to the
            // management domain service with the result.
            List<Object> pkValueList = Lists.newArrayListWithCapacity(operationResult.getBillCount());
            Optional.ofNullable(operationResult.getAllErrorOrValidateInfo())
                    .ifPresent(errorValidate -> errorValidate.forEach(result -> {
                        OperateInfo operateInfo = (OperateInfo) result;
                        Object pkValue = operateInfo.getPkValue();
                        pkValueList.add(pkValue);
                    }));
            CERTIFICATEMGDOMAINSERVICE.updateOperationResult(operationResult,pkValueList.toArray());
        }
    }

    @Override
    public void doRemoveFailRow(OperationResult operationResult, AfterDoOperationEventArgs afterDoOperationEventArgs) {
        //校验失败移除列表
        super.doRemoveFailRow(operationResult, afterDoOperationEventArgs);
        if("sihc_precheck".equals(afterDoOperationEventArgs.getOperateKey())){
            // Successful certificate ids become a lookup map, with duplicates keeping the first.
            // Any row whose certificate is not in it is removed, e.g. rows for certificates 1, 2
            // and 3 with successes 1 and 3 leave rows 1 and 3.
            Map<Object, Object> successIdMap = operationResult.getSuccessPkIds().stream().collect(Collectors.toMap(obj -> obj, Function.identity(), (v1, v2) -> v1));
            DynamicObjectCollection dynamicObjectCollection=getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            dynamicObjectCollection.removeIf(nextObj -> !successIdMap.containsKey(nextObj.getDynamicObject("certificateentity").get("id")));
        }
    }

    @Override
    public void preAfterDoOperation(PreAfterDoOperationEventArgs preAfterDoOperationEventArgs) {
        super.preAfterDoOperation(preAfterDoOperationEventArgs);
        // Marks the operation key as "confirm" for the post-operation handling.
        preAfterDoOperationEventArgs.setOperationKey("confirm");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if ("deleteentry".equals(operate.getOperateKey())) {
            // 删除分录行前校验
            boolean entryRowChecked = FILPERSONLISTFORMSERVICE.checkEntityRow(this.getView(), "entryentity");
            if (entryRowChecked) {
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        if ("addline".equals(key)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Certificates already in the grid are excluded from the picker, and only those with
            // management status "C" are offered.
            List<Long> certificateIds = entryEntity.stream().map(entry -> entry.getLong("certificateentity.id")).collect(Collectors.toList());
            QFilter filter = new QFilter("id", "not in", certificateIds);
            filter.and(new QFilter("managestatus","=","C"));
            // The picker closes with "close_addcertifcate", whose callback appends the chosen
            // certificates through entryAssignment.
            ListShowParameter certificateShowParam = CERTIFICATESERFORMSERVICE.getCertificateListShowParameter(new CloseCallBack(this, "close_addcertifcate")
                    , ResManager.loadKDString("待归还证照", "CertReturnPlugin_0",
                            "sihc-soefam-formplugin", new Object[0]), filter);
            certificateShowParam.setCustomParam("isShowCertNumber", "1");
            this.getView().showForm(certificateShowParam);
        } else if ("confirm".equals(key)) {
            FormOperate op = (FormOperate) afterDoOperationEventArgs.getSource();
            // The task ids are passed back only when the operation set the "taskIdList" variable.
            if (op.getOption().containsVariable("taskIdList")) {
                this.getView().returnDataToParent(op.getOption().getVariableValue("taskIdList"));

            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Read for every click but used only by the "relevancyapply" branch, which takes the
        // certificate of the current row.
        int index = this.getView().getModel().getEntryCurrentRowIndex("entryentity");
        if ("relevancyapply".equals(key)) {
            DynamicObject entryRow = this.getView().getModel().getEntryEntity("entryentity").get(index);
            Long pkValue = entryRow.getDynamicObject("certificateentity").getLong("id");
            // When the service returns null, the list opens with an empty id list, so its "id in"
            // filter matches nothing.
            DynamicObject[] dynamicObjects = CERTIFICATERETURNDOMAINSERVICE.getFaidsByCertId(pkValue);
            if (null != dynamicObjects) {
                List<Long> faIds = Arrays.stream(dynamicObjects).map(dynamicObject -> {
                    return dynamicObject.getLong("faid");
                }).collect(Collectors.toList());
                showList("soefam_faapplication", faIds);
            }else{
                showList("soefam_faapplication", new ArrayList<>());
            }


        }

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The current row is read when the dialog closes, so the chosen application is written to
        // whichever row is current then.
        int index = this.getView().getModel().getEntryCurrentRowIndex("entryentity");
        if (CART_CERT_CLOSE.equals(actionId)) {
            if (closedCallBackEvent.getReturnData() == null || closedCallBackEvent.getReturnData() == ""){
                return ;
            }
            ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // Only the first selected row is used; showList opens the list in single-select mode.
            Object primaryKeyValue = listSelectedRowCollection.get(0).getPrimaryKeyValue();
            DynamicObject dynamicObject=FAAPPLYDOMAINSERVICE.getApplyformtype(primaryKeyValue);
            this.getView().getModel().setValue("faid", dynamicObject.get("id"),index);
            this.getView().getModel().setValue("applyformtype", dynamicObject.get("applyformtype"),index);
        } else if ("close_addcertifcate".equals(actionId)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (selectedRows != null) {
                // The picked ids replace "idList", so entryAssignment appends rows only for the
                // new picks and leaves the existing rows untouched.
                List<Long> ids = selectedRows.stream().map(selectRow -> (Long) selectRow.getPrimaryKeyValue()).collect(Collectors.toList());
                this.getView().getFormShowParameter().setCustomParam("idList", ids);
                entryAssignment();
            }
        }
    }
    /**
     * 显示外事申请单界面
     */
    private void showList(String pageName, List<Long> faIds) {
        // Builds a modal 900 by 600 pixel single-select lookup list of the given form, filtered to
        // the given ids. Its close callback is CART_CERT_CLOSE, so the selection comes back to
        // closedCallBack.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setMultiSelect(Boolean.FALSE);
        listShowParameter.setBillFormId(pageName);
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setCustomParam("faIds", faIds);
        listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", faIds));
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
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
        getView().showForm(listShowParameter);
    }

    @Override
    public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // With no selected rows, a notice is shown and the tip is cancelled.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "CertificateInRegPlugin_2", "sihc-soefam-formplugin", new Object[]{}));
            beforeShowTipsEvent.setCancel(true);
        }
    }

    @Override
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {

    }

    /**
     * Appends one entry row for each certificate of "idList" that is found, filled from it and its
     * latest linked application. Rows are filled from index rows, the count before the loop, upward.
     */
    public void entryAssignment() {
        // The custom parameter is turned into a string and parsed as a JSON array of longs, so it
        // must render as a JSON array of ids.
        List<Long> idList = JSON.parseArray(this.getView().getFormShowParameter().getCustomParam("idList").toString(), Long.class);
        List<String> propList = Arrays.asList("certinfo", "filperson", "concerttype", "recentfaid", "onfilenum");
        String properties = String.join(",", propList);
        // Results come back in the given sort order, not in idList order; one row is filled for
        // each certificate found.
        DynamicObject[] dynamicObjects = CERTIFICATEQUERYSERVICE.queryById(properties, idList, null, "filperson.cadrefile.rulesortnum asc,filperson.cadrefile.usersortnum asc,filperson.recpersontype.number asc,filperson.iregscopedate desc,filperson asc");
        // Maps each certificate id to its latest linked record, whose "faid" gives the application
        // id.
        Map<Long, DynamicObject> newFaIdsMap = CERTIFICATERETURNDOMAINSERVICE.getnewFaidsByCertId(idList);
        Collection<DynamicObject> values = newFaIdsMap.values();
        DynamicObject[] certLentOutObj = values.toArray(new DynamicObject[newFaIdsMap.size()]);
        List<Long> faIds = Arrays.stream(certLentOutObj).map(dynamicObject -> {
            return dynamicObject.getLong("faid");
        }).collect(Collectors.toList());
        // Looks up the apply form type of every linked application in one call, keyed by
        // application id.
        Map<Long,DynamicObject> applyFormTypeMap =FAAPPLYDOMAINSERVICE.getApplyformtypes(faIds);
        // New rows start after the existing ones, e.g. with 2 rows already present and 3
        // certificates found, rows 2, 3 and 4 are filled.
        int rows = getModel().getEntryRowCount("entryentity");
        try {
            for (int index = 0; index < dynamicObjects.length; index++) {
                getModel().createNewEntryRow("entryentity");
                getModel().setValue("certificateentity", dynamicObjects[index], rows);
                getModel().setValue("certinfo", dynamicObjects[index].getDynamicObject("certinfo"), rows);
                getModel().setValue("filpermanage",dynamicObjects[index].get("filperson"),rows);
                DynamicObject dynamicObject = newFaIdsMap.get(dynamicObjects[index].getLong("id"));
                // A certificate with no linked record keeps "faid" and "relevancyapply" empty.
                if (dynamicObject != null) {
                    Long faId = dynamicObject.getLong("faid");
                    getModel().setValue("faid", faId, rows);
                    Object applyFormType = applyFormTypeMap.get(faId).get("applyformtype");
                    // The row shows the form type as a display string, not the raw value.
                    String applyFormTypeName = FAAPPLYDOMAINSERVICE.applyFormTypeToString(applyFormType);
                    getModel().setValue("relevancyapply", applyFormTypeName, rows);
                }
                rows++;
            }
        } catch (Exception ex) {
            // On any exception, the row at the current fill index is deleted and the loop ends, so
            // rows filled before it remain.
            getModel().deleteEntryRow("entryentity", rows);
        }
    }


}
