/*
 * Drives a certificate replacement registration form that has a main tab with a grid of
 * certificates and a second tab for registering one row's new certificate. The grid is filled when
 * data binds and again after the certificate picker closes, and each new row is pre-filled from
 * the holder's personnel credential records. Clicking "newcertnumber" copies the current row into
 * the "*reg" header fields and remembers the row index in "currentrowindex". A successful "okreg"
 * copies those fields back into that row and returns to the main tab. "preconfirm" may first ask
 * for confirmation and then runs "sihc_precheck", whose permission is checked as "replace" on the
 * certificates in the grid; rows whose certificate is not among the successful ids are then
 * removed.
 */
package kd.sihc.soefam.formplugin.web.certificate;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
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
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sihc.soebs.business.form.SoeAbstractFormPlugin;
import kd.sihc.soebs.business.form.events.BeforeCheckAuthorEventArgs;
import kd.sihc.soebs.business.form.events.PreAfterDoOperationEventArgs;
import kd.sihc.soefam.business.application.external.PrintTemplateExternalService;
import kd.sihc.soefam.business.domain.certificate.CertificateMgDomainService;
import kd.sihc.soefam.business.domain.certificate.CertificateRepRegDomainService;
import kd.sihc.soefam.business.formservice.CertificateserFormService;
import kd.sihc.soefam.business.formservice.FilPersonListFormService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * Listens for tab switches so the button set matches the active tab, and for tips on the "batch"
 * button so the tip can be blocked when no grid row is selected.
 */
public class CertificateReplaceRegPlugin extends SoeAbstractFormPlugin implements TabSelectListener, TipsListener {
    /**
     * The service fields are static, so every form instance shares them.
     */
    private static final CertificateserFormService CERTIFICATESERFORMSERVICE = ServiceFactory.getService(CertificateserFormService.class);
    private final static CertificateRepRegDomainService CERTIFICATE_REP_REG_DOMAIN_SERVICE = CertificateRepRegDomainService.init();
    private static final FilPersonListFormService FIL_PERSON_LIST_FORM_SERVICE = ServiceFactory.getService(FilPersonListFormService.class);
    private static final CertificateMgDomainService CERTIFICATEMGDOMAINSERVICE = CertificateMgDomainService.init();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Of these keys, click only reacts to "newcertnumber" and "cancelreg"; "okreg" is handled
        // as an operation in afterDoOperation.
        this.addClickListeners("newcertnumber", "btnok", "cancelreg", "okreg", "batch");
        final Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
        final Button batch = this.getControl("batch");
        batch.addTipsListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if ("deleteentry".equals(operate.getOperateKey())) {
            // Deleting grid rows is cancelled whenever the form service's row check on
            // "entryentity" returns true.
            boolean entryEntity = FIL_PERSON_LIST_FORM_SERVICE.checkEntityRow(this.getView(), "entryentity");
            if (entryEntity) {
                args.setCancel(true);
            }
        }
    }

    /**
     * 节点点击
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("newcertnumber".equals(key)){
            // Opens the registration tab for the grid's current row and fills it from that row.
            this.getView().setVisible(true, "tabreplacereg", "flexprompt");
            final Tab tab = this.getView().getControl("tabap");
            tab.activeTab("tabreplacereg");
            tabReplaceReg();
            // Disabling the main tab keeps the user on the registration tab until "okreg" succeeds
            // or "cancelreg" is clicked, both of which enable it again through tabReplace.
            getView().setEnable(false, "tabreplace");
            int currentRowIndex = getView().getModel().getEntryCurrentRowIndex("entryentity");
            // The tab caption becomes the localized name of the current row's certificate type.
            String concerttype = getView().getModel().getEntryEntity("entryentity").get(currentRowIndex)
                    .getDynamicObject("certificateentity").getLocaleString("concerttype.name").getLocaleValue();
            final TabPage control = this.getView().getControl("tabreplacereg");
            control.setText(new LocaleString(concerttype));
            // Must run before the user edits, because it also stores the row index that
            // setEntityModelValue later writes back to.
            setCertModify(currentRowIndex);
            final TextEdit certNumberRegTextEdit = this.getControl("certnumberreg");
            // These fields are mandatory only while a row is being registered; "cancelreg" and the
            // beforeBindData placeholders keep them from blocking other operations.
            certNumberRegTextEdit.setMustInput(true);
            final DateEdit perValDateRegDateEdit = this.getControl("pervaldatereg");
            perValDateRegDateEdit.setMustInput(true);
        } else if ("cancelreg".equals(key)) {
            tabCutOne();
            final TextEdit certNumberRegTextEdit = this.getControl("certnumberreg");
            certNumberRegTextEdit.setMustInput(false);
            final DateEdit perValDateRegDateEdit = this.getControl("pervaldatereg");
            perValDateRegDateEdit.setMustInput(false);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        // A missing or failed result leaves the registration tab open with its input kept.
        if ("okreg".equals(key)) {
            if (afterDoOperationEventArgs.getOperationResult() == null
                    || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                return;
            }
            getView().setEnable(true, "tabreplace");
            // Must come before tabCutOne, because tabReplace clears "faceimage", which is copied
            // here into the row.
            setEntityModelValue();
            tabCutOne();
        } else if ("addline".equals(key)) {
            final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Certificates already in the grid are excluded from the picker, and only those with
            // stock status "B" are offered.
            final List<Long> certificateIds = entryEntity.stream()
                    .map(entry -> entry.getLong("certificateentity.id"))
                    .collect(Collectors.toList());
            final QFilter filter = new QFilter("id", "not in", certificateIds);
            filter.and(new QFilter("stockstatus", "=", "B"));
            final ListShowParameter certificateShowParam = CERTIFICATESERFORMSERVICE
                    .getCertificateListShowParameter(new CloseCallBack(this, "close_addcertifcate"), ResManager.loadKDString("待更换证照", "CertificateReplaceRegPlugin_2", "sihc-soefam-formplugin"), filter);
            certificateShowParam.setCustomParam("isShowCertNumber","1");
            getView().showForm(certificateShowParam);
        }else if ("preconfirm".equals(key)){
            DynamicObjectCollection entry = getView().getModel().getDataEntity(true).
                    getDynamicObjectCollection("entryentity");
            // Rows whose old effective status is "1" are in effect; if any exist the user must
            // confirm, since the message warns they will be invalidated.
            long count = entry.stream().filter(dyn -> "1".equals(dyn.getString("oldeffectivestatus"))).count();
            if (count > 0){
                // "\r\n" fills the %s so the question starts on a new line.
                this.getView().showConfirm(ResManager.loadKDString("存在“生效中”的证照，点击“确定”将失效该证照，%s确定更换？","CertificateReplaceRegPlugin_3",
                                "sihc-soefam-formplugin",new Object[]{"\r\n"}),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CALLBACK_CONFIRM"));
            }else {
                this.getView().invokeOperation("sihc_precheck");
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes result continues; cancelling the dialog does nothing.
        if ("CALLBACK_CONFIRM".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.getView().invokeOperation("sihc_precheck");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        if ("close_addcertifcate".equals(actionId)) {
            final ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent
                    .getReturnData();
            if (selectedRows != null) {
                // The cast assumes the picker's primary keys are Long values.
                final List<Long> ids = selectedRows.stream().map(selectRow -> (Long)selectRow.getPrimaryKeyValue()).collect(Collectors.toList());
                // The picked ids are put on the form's show parameter as "idList" before
                // entryAssignment runs, and the domain service is handed this same view.
                this.getView().getFormShowParameter().setCustomParam("idList",ids);
                entryAssignment();
            }

        }
    }

    /**
     * 切换
     */
    private void tabCutOne() {
        // Returns to the main tab; tabReplace also restores its buttons and clears "faceimage".
        getView().setVisible(false, "tabreplacereg", "flexprompt");
        final Tab tab = this.getView().getControl("tabap");
        tab.activeTab("tabreplace");
        tabReplace();
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getView().setVisible(false, "tabreplacereg", "flexprompt");
        tabReplace();
        // Loads the initial grid rows when the form binds.
        entryAssignment();
        Label label = this.getControl("labconcerttype");
        String labName = ResManager.loadKDString("中华人民共和国往来港澳通行证、中华人民共和国往来台湾通行证", "CertificateSerPlugin_1",
                "sihc-soefam-formplugin");
        label.setText(labName);
        // Fills the mandatory registration fields with placeholders; setCertModify overwrites them
        // with real row values when a row is opened.
        setNotNull();
    }

    private Map<Long, List<Map<String, Object>>> queryCertInfo(List<String> personIdLis) {
        //获取证件
        final Map<String, Map<String, Object>> employeeInfo = PrintTemplateExternalService.getContactInfoMap(personIdLis);
        return PrintTemplateExternalService.getTargetResult(employeeInfo, "hrpi_percre");
    }

    /**
     * 主要数据赋值展示
     */
    private void initContent(DynamicObject[] certificateArray, Map<Long, List<Map<String, Object>>> perCreInfoMap) {
        // New rows are appended after the existing ones. For example, with 3 rows already in the
        // grid and 2 certificates, rows 3 and 4 are created and filled.
        int num = this.getModel().getEntryRowCount("entryentity");
        // An empty array creates no rows, and the loop below then does nothing.
        if(certificateArray.length != 0) {
            this.getModel().batchCreateNewEntryRow("entryentity", certificateArray.length);
        }
        for (DynamicObject certificate : certificateArray) {
            // If a holder has no credential records, the lookup returns null and only the base
            // certificate fields are set.
            final List<Map<String, Object>> personInfo = perCreInfoMap.get(certificate.getLong("filperson.person.id"));
            updateModelValue(certificate, num, personInfo);
            num++;
        }

    }

    /**
     * Sets the row's fixed certificate fields, then takes the new certificate details from the
     * first credential of the same type that is not expired or has no expiry date.
     */
    private void updateModelValue(DynamicObject certificate, int index, List<Map<String, Object>> perCreInfo) {
        this.getModel().setValue("certificateentity", certificate, index);
        this.getModel().setValue("filpermanage", certificate.get("filperson"), index);
        this.getModel().setValue("certnumber", certificate.getString("certinfo.certnumber"), index);
        this.getModel().setValue("newonfilenum", certificate.getString("onfilenum"), index);
        this.getModel().setValue("oldeffectivestatus", certificate.getString("certinfo.effectivestatus"), index);
        // 更换证件号码：取同类型且未过期（或无有效期）的证件信息
        if(perCreInfo != null){
            // Today's date is formatted as "yyyy-MM-dd" so it can be compared as a string with the
            // credential's expiration date; this matches date order only if the expiration is in
            // the same format.
            String str = HRDateTimeUtils.format(new Date(),"yyyy-MM-dd");
            for(Map<String,Object> map:perCreInfo){
                if(certificate.getString("concerttype.credentialstype.number").equals(map.get("credentialstype_number"))){
                    String date=(String)map.get("expirationdate");
                    // compareTo < 1 means today is on or before the expiration. An expiration
                    // equal to today gives 0 and is accepted; an earlier expiration gives a
                    // positive value, so it is skipped and the loop continues.
                    if(map.get("expirationdate") != null && str.compareTo(date) < 1){
                        this.getModel().setValue("newcertnumber", map.get("number"), index);
                        this.getModel().setValue("signdate", map.get("issuedate"), index);
                        this.getModel().setValue("pervaldate", map.get("expirationdate"), index);
                        this.getModel().setValue("signorg", map.get("issuingauthor"), index);
                        this.getModel().setValue("signplace", map.get("issuingplace"), index);
                        this.getModel().setValue("faceimageentity", map.get("faceimage"), index);
                        // Returning stops at the first usable credential, so later matches never
                        // overwrite it.
                        return;
                    }else if( map.get("expirationdate") == null){
                        this.getModel().setValue("newcertnumber", map.get("number"), index);
                        this.getModel().setValue("signdate", map.get("issuedate"), index);
                        this.getModel().setValue("pervaldate", map.get("expirationdate"), index);
                        this.getModel().setValue("signorg", map.get("issuingauthor"), index);
                        this.getModel().setValue("signplace", map.get("issuingplace"), index);
                        this.getModel().setValue("faceimageentity", map.get("faceimage"), index);
                        return;
                    }
                }
            }
        }

    }

    /**
     * 主要数据赋值保存
     */
    private void setEntityModelValue() {
        // The row index was stored by setCertModify when the registration tab was opened.
        int currentRowIndex = (int) getModel().getValue("currentrowindex");
        this.getModel().setValue("newcertnumber", this.getModel().getValue("certnumberreg"), currentRowIndex);
        this.getModel().setValue("signdate", this.getModel().getValue("signdatereg"), currentRowIndex);
        this.getModel().setValue("pervaldate", this.getModel().getValue("pervaldatereg"), currentRowIndex);
        this.getModel().setValue("signorg", this.getModel().getValue("signorgreg"), currentRowIndex);
        this.getModel().setValue("signplace", this.getModel().getValue("signplacereg"), currentRowIndex);
        this.getModel().setValue("remarks", this.getModel().getValue("remarksreg"), currentRowIndex);
        this.getModel().setValue("faceimageentity", this.getModel().getValue("faceimage"), currentRowIndex);
    }

    /**
     * 证件主要信息赋值
     *
     * @param currentRowIndex 当前行索引
     */
    private void setCertModify(int currentRowIndex) {
        this.getModel().setValue("certnumberreg", this.getModel().getValue("newcertnumber", currentRowIndex));
        this.getModel().setValue("signdatereg", this.getModel().getValue("signdate", currentRowIndex));
        this.getModel().setValue("pervaldatereg", this.getModel().getValue("pervaldate", currentRowIndex));
        this.getModel().setValue("signorgreg", this.getModel().getValue("signorg", currentRowIndex));
        this.getModel().setValue("signplacereg", this.getModel().getValue("signplace", currentRowIndex));
        this.getModel().setValue("remarksreg", this.getModel().getValue("remarks", currentRowIndex));
        this.getModel().setValue("currentrowindex", currentRowIndex);
        // The grid stores the face image as a path string; a null or empty path leaves "faceimage"
        // as tabReplace left it.
        final String imgPath = (String) this.getModel().getValue("faceimageentity", currentRowIndex);
        if (imgPath != null && !imgPath.equals("")) {
            // "noChange" is "true" only while this assignment runs and goes back to "false" right
            // after, so anything reading the page cache during the resulting property change can
            // tell it apart from a user upload.
            this.getPageCache().put("noChange", "true");
            this.getModel().setValue("faceimage", imgPath);
            this.getPageCache().put("noChange", "false");
        }
    }

    /**
     * 业务关系值必有项赋值
     */
    private void setNotNull() {
        this.getModel().setValue("certnumberreg", "0");
        this.getModel().setValue("pervaldatereg", new Date());
    }

    @Override
    public void beforeCheckAuthor(BeforeCheckAuthorEventArgs eventArgs) {
        super.beforeCheckAuthor(eventArgs);
        // Permission for "sihc_precheck" is checked as the "replace" operation on
        // "soefam_certificate", over the certificate ids of every grid row.
        if ("sihc_precheck".equals(eventArgs.getOption().getOperateKey())) {
            eventArgs.setOperationKey("replace");
            eventArgs.setEntityNumber("soefam_certificate");
            final DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            eventArgs.setIds(entity.stream().map(obj -> obj.getLong("certificateentity.id")).toArray());
        }
    }

    @Override
    public void preAfterDoOperation(PreAfterDoOperationEventArgs preAfterDoOperationEventArgs) {
        super.preAfterDoOperation(preAfterDoOperationEventArgs);
        // Every operation is reported to the base class under the key "confirm".
        preAfterDoOperationEventArgs.setOperationKey("confirm");
    }

    /**
     * 根据操作结果，移除相应的数据
     *
     * @param operationResult
     * @param afterDoOperationEventArgs
     */
    @Override
    public void doRemoveFailRow(OperationResult operationResult, AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.doRemoveFailRow(operationResult, afterDoOperationEventArgs);
        if ("sihc_precheck".equals(afterDoOperationEventArgs.getOperateKey())) {
            // The successful ids are used as a set. The merge function keeps the first entry for a
            // duplicate id, so a repeated id does not throw.
            final Map<Object, Object> successIdMap = operationResult.getSuccessPkIds().stream().collect(Collectors.toMap(obj -> obj, Function.identity(), (v1, v2) -> v1));
            final DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            // Rows are matched on their certificate id object, so it must equal the success key in
            // both value and type to survive.
            dynamicObjectCollection.removeIf(nextObj -> !successIdMap.containsKey(nextObj.getDynamicObject("certificateentity").get("id")));
        }
    }

    @Override
    public void updateOperationResult(OperationResult operationResult, String operationKey) {
        super.updateOperationResult(operationResult, operationKey);
        // Runs only when the result covers a number of bills other than one, including zero. The
        // primary keys of all error and validation entries are passed to the domain service, and a
        // null info list adds none.
        if (operationResult != null && operationResult.getBillCount() != 1) {
            final List<Object> pkValueList = Lists.newArrayListWithCapacity(operationResult.getBillCount());
            Optional.ofNullable(operationResult.getAllErrorOrValidateInfo()).ifPresent(errorValidate -> {
                errorValidate.forEach(operateInfo -> {
                    final Object pkValue = ((OperateInfo) operateInfo).getPkValue();
                    pkValueList.add(pkValue);
                });
            });
            CERTIFICATEMGDOMAINSERVICE.updateOperationResult(operationResult, pkValueList.toArray());
        }
    }


    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        final String tabKey = tabSelectEvent.getTabKey();
        // Switching tabs by hand swaps the visible button set, just as the click handlers do.
        if ("tabreplace".equals(tabKey)) {
            tabReplace();
        } else if ("tabreplacereg".equals(tabKey)) {
            tabReplaceReg();
        }
    }

    private void tabReplace() {
        // Shows the main-tab buttons and hides the registration ones.
        getView().setVisible(true, "batch", "addline", "deleteline", "labreplace", "batchs", "labdeleteline", "btncancel", "btnok");
        getView().setVisible(false, "okreg", "cancelreg", "labconcerttype", "labinreg", "labinregt");
        getView().setEnable(true, "tabreplace");
        // Clearing the registration image means the next row opened starts without the previous
        // row's picture.
        getModel().setValue("faceimage",null);
    }

    private void tabReplaceReg() {
        // The reverse of tabReplace: hides the main-tab buttons and shows the registration ones.
        getView().setVisible(false, "batch", "addline", "deleteline", "labreplace", "batchs", "labdeleteline", "btncancel", "btnok");
        getView().setVisible(true, "okreg", "cancelreg", "labconcerttype", "labinreg", "labinregt");
    }

    /**
     * OCR识别
     *
     * @param args
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // Every field change is passed, with the view, to the domain service's OCR identify.
        CERTIFICATEMGDOMAINSERVICE.OCRIdentify(args, this.getView());
    }


    @Override
    public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
        final EntryGrid entryGrid = getView().getControl("entryentity");
        final int[] selectRows = entryGrid.getSelectRows();
        // The "batch" tip is cancelled, with a notice, when no grid row is selected.
        if (selectRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CertificateInRegPlugin_2",
                    "sihc-soefam-formplugin"));
            beforeShowTipsEvent.setCancel(true);
        }
    }

    @Override
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {
    }


    public void entryAssignment(){
        // Gets the certificates from the domain service for this view, loads their holders'
        // credentials, and appends the rows through initContent.
        DynamicObject[] certificateArray = CERTIFICATE_REP_REG_DOMAIN_SERVICE.getCertificateArray(getView());
        // Person ids are passed as strings to the external service, while the returned map is
        // keyed by Long ids.
        List<String> personIdList = Arrays.stream(certificateArray).map(dy -> dy.getString("filperson.person.id")).collect(Collectors.toList());
        Map<Long, List<Map<String, Object>>> perCreInfoMap = queryCertInfo(personIdList);
        initContent(certificateArray, perCreInfoMap);
    }
}
