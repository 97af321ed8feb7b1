/*
 * Drives a certificate storage-registration form with two tabs: a storage list holding one entry
 * row per certificate, and a registration page that edits one row at a time. On bind, and again
 * after the add-line picker closes, it loads certificates through the domain service, fetches each
 * holder's credential records, and appends filled rows. Clicking a row's certificate number copies
 * that row into the "reg" fields and stores its index in currentrowindex; a successful okreg
 * copies the fields back to that row and returns to the storage tab. The precheck operation is
 * redirected to regstore on soefam_certificate, and rows that fail it are removed.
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
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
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
import kd.sihc.soefam.business.domain.certificate.CertificateInRegDomainService;
import kd.sihc.soefam.business.domain.certificate.CertificateMgDomainService;
import kd.sihc.soefam.business.formservice.CertificateserFormService;
import kd.sihc.soefam.business.formservice.FilPersonListFormService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * @description 证照入库登记
 */
public class CertificateInRegPlugin extends SoeAbstractFormPlugin implements TabSelectListener, TipsListener {

    private static final CertificateserFormService CERTIFICATESERFORMSERVICE = ServiceFactory
            .getService(CertificateserFormService.class);
    private static final CertificateInRegDomainService CERTIFICATEINREGDOMAINSERVICE = CertificateInRegDomainService.init();
    private static final CertificateMgDomainService CERTIFICATEMGDOMAINSERVICE = CertificateMgDomainService.init();
    private static final FilPersonListFormService FIL_PERSON_LIST_FORM_SERVICE = ServiceFactory.getService(FilPersonListFormService.class);

    /**
     * 注册事件监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Of these keys, this class's click handles only certnumber and cancelreg; okreg is
        // handled as an operation in afterDoOperation.
        this.addClickListeners("certnumber", "btnok", "cancelreg", "okreg", "batch", "flexpanelap42");
        Tab tab = this.getControl("tabap");
        // Tab switching goes through tabSelected, which toggles which toolbar controls are
        // visible.
        tab.addTabSelectListener(this);
        Button batch = this.getControl("batch");
        // Lets beforeShowTips block the batch button's tips when no entry row is selected.
        batch.addTipsListener(this);
    }

    /**
     * 点击事件
     *
     * @param evt 点击事件参数
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Opens the registration page for the current entry row and locks the storage tab until
        // the user cancels or okreg succeeds.
        if ("certnumber".equals(key)) {
            //点击证照编号
            //显示证照登记
            this.getView().setVisible(Boolean.TRUE, "tabinreg", "flexprompt");
            //Tab切换
            Tab tab = this.getView().getControl("tabap");
            tab.activeTab("tabinreg");
            // Re-enabled by tabInStorage, which both tabCutOne and a tab switch back to storage
            // call.
            this.getView().setEnable(Boolean.FALSE, "tabinstorage");
            this.tabInReg();
            //设置标题
            int currentRowIndex = this.getView().getModel().getEntryCurrentRowIndex("entryentity");
            // Requires a current entry row whose certificateentity is set; the page title becomes
            // that certificate type's localized name.
            String concerttype = this.getView().getModel().getEntryEntity("entryentity").get(currentRowIndex).getDynamicObject("certificateentity").getLocaleString("concerttype.name").getLocaleValue();
            TabPage control = this.getView().getControl("tabinreg");
            control.setText(new LocaleString(concerttype));
            //设置数据
            this.setCertModify(currentRowIndex);
            TextEdit certNumberRegTextEdit = this.getControl("certnumberreg");
            // The number and expiry date are mandatory only while the registration page is open;
            // cancelreg clears both flags again.
            certNumberRegTextEdit.setMustInput(true);
            DateEdit perValDateRegDateEdit = this.getControl("pervaldatereg");
            perValDateRegDateEdit.setMustInput(true);
        } else if ("cancelreg".equals(key)) {
            // Cancel leaves the row untouched: the reg fields are not written back.
            this.tabCutOne();
            TextEdit certNumberRegTextEdit = this.getControl("certnumberreg");
            certNumberRegTextEdit.setMustInput(false);
            DateEdit perValDateRegDateEdit = this.getControl("pervaldatereg");
            perValDateRegDateEdit.setMustInput(false);
        }
    }

    /**
     * 操作完成处理
     *
     * @param afterDoOperationEventArgs 操作完成携带的参数对象
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        // The write-back happens only on a non-null, successful result; otherwise the registration
        // page stays open with the user's edits.
        if ("okreg".equals(key)) {
            if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                this.getView().setEnable(Boolean.TRUE, "tabinstorage");
                // Must run before tabCutOne, because tabCutOne's tabInStorage clears faceimage,
                // which setEntityModelValue copies into the row.
                this.setEntityModelValue();
                this.tabCutOne();
            }
        } else if ("addline".equals(key)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Certificates already listed are excluded so the picker cannot add the same one
            // twice; only stock status "A" is offered.
            List<Long> certificateIds = entryEntity.stream().map(entry -> entry.getLong("certificateentity.id")).collect(Collectors.toList());
            QFilter filter = new QFilter("id", "not in", certificateIds);
            // 按库存状态筛选证照
            filter.and(new QFilter("stockstatus", "=", "A"));
            ListShowParameter certificateShowParam = CERTIFICATESERFORMSERVICE.getCertificateListShowParameter(
                    new CloseCallBack(this, "close_addcertifcate"), ResManager.loadKDString("未入库证照", "CertificateInRegPlugin_3", "sihc-soefam-formplugin", new Object[0]), filter);
            this.getView().showForm(certificateShowParam);
        }
    }

    /**
     * 弹窗关闭回调处理
     *
     * @param closedCallBackEvent 关闭回调携带参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("close_addcertifcate".equals(actionId)) {
            // Return data is null when the picker is closed without a selection, and then nothing
            // is added.
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) (closedCallBackEvent.getReturnData());

            if (selectedRows != null) {
                List<Long> ids = selectedRows.stream().map(selectRow -> (Long) selectRow.getPrimaryKeyValue()).collect(Collectors.toList());
                // Picked primary keys are stored as the idList custom parameter before
                // entryAssignment, which hands this view to the domain service.
                this.getView().getFormShowParameter().setCustomParam("idList", ids);
                // New rows are appended after the existing ones, because initContent starts at the
                // current row count.
                this.entryAssignment();
            }
        }
    }

    /**
     * 跳转到Tab页中的"入库信息"
     */
    private void tabCutOne() {
        // Hides the registration page and prompt panel, then shows the storage tab with its
        // toolbar.
        this.getView().setVisible(Boolean.FALSE, "tabinreg", "flexprompt");
        Tab tab = this.getView().getControl("tabap");
        tab.activeTab("tabinstorage");
        this.tabInStorage();
    }

    /**
     * 入库信息和证照登记tab切换
     *
     * @param tabSelectEvent 切页的页面信息
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // Each tab key picks the matching visibility set; other tab keys change nothing.
        if ("tabinstorage".equals(tabKey)) {
            this.tabInStorage();
        } else if ("tabinreg".equals(tabKey)) {
            this.tabInReg();
        }
    }

    /**
     * 入库信息页签
     */
    private void tabInStorage() {
        // Shows the list toolbar and hides the registration controls. Clearing faceimage matters
        // because setCertModify sets the image only when the row has one, so a row without an
        // image would otherwise show the previous row's image.
        this.getView().setVisible(Boolean.TRUE, "batch", "addline", "deleteline", "batchs", "labinstorage", "labdeleteline", "btncancel", "btnok");
        this.getView().setVisible(Boolean.FALSE, "labconcerttype", "labinreg", "labinregt", "okreg", "cancelreg");
        this.getView().setEnable(Boolean.TRUE, "tabinstorage");
        this.getModel().setValue("faceimage", null);
    }

    /**
     * 证照登记页签
     */
    private void tabInReg() {
        this.getView().setVisible(Boolean.FALSE,
                "batch", "addline", "deleteline", "batchs", "labdeleteline", "labinstorage", "btncancel", "btnok");
        this.getView().setVisible(Boolean.TRUE, "labconcerttype", "labinreg", "labinregt", "okreg", "cancelreg");

    }

    /**
     * 预校验前事件
     *
     * @param eventArgs 事件入参
     */
    @Override
    public void beforeCheckAuthor(BeforeCheckAuthorEventArgs eventArgs) {
        super.beforeCheckAuthor(eventArgs);
        // The precheck is retargeted: authorization and checks run as the regstore operation of
        // soefam_certificate against every row's certificate id.
        if ("sihc_precheck".equals(eventArgs.getOption().getOperateKey())) {
            eventArgs.setOperationKey("regstore");
            eventArgs.setEntityNumber("soefam_certificate");
            //获取分录
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            // The ids are those of all rows, not only the selected ones.
            eventArgs.setIds(entity.stream().map(obj -> obj.getLong("certificateentity.id")).toArray());
        }
    }

    /**
     * 预校验后操作处理
     *
     * @param preAfterDoOperationEventArgs 操作事件参数
     */
    @Override
    public void preAfterDoOperation(PreAfterDoOperationEventArgs preAfterDoOperationEventArgs) {
        super.preAfterDoOperation(preAfterDoOperationEventArgs);
        // After the precheck, the follow-up operation is confirm.
        preAfterDoOperationEventArgs.setOperationKey("confirm");
    }

    /**
     * 移除预校验失败的分录行
     *
     * @param operationResult            校验结果
     * @param afterDoOperationEventArgs  操作事件参数
     */
    @Override
    public void doRemoveFailRow(OperationResult operationResult, AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.doRemoveFailRow(operationResult, afterDoOperationEventArgs);
        if ("sihc_precheck".equals(afterDoOperationEventArgs.getOperateKey())) {
            // Success ids become a set-like map, where duplicates keep the first. Rows whose
            // certificate id is missing are dropped. Example: rows for 11, 12 and 13 with
            // successes [11, 13] leave only 11 and 13. Matching uses equals, so id types must
            // agree.
            Map<Object, Object> successIdMap = operationResult.getSuccessPkIds().stream()
                    .collect(Collectors.toMap(obj -> obj, Function.identity(), (v1, v2) -> v1));
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            // Removal acts directly on the data entity's entry collection.
            dynamicObjectCollection.removeIf(nextObj -> !successIdMap.containsKey(nextObj.getDynamicObject("certificateentity").get("id")));
        }
    }

    /**
     * 预校验执行结果处理
     *
     * @param operationResult 操作结果
     * @param operationKey    操作标志
     */
    @Override
    public void updateOperationResult(OperationResult operationResult, String operationKey) {
        super.updateOperationResult(operationResult, operationKey);
        // Skips a null result and single-bill results; zero or several bills continue.
        if (operationResult == null || operationResult.getBillCount() == 1) {
            return;
        }
        // Collects the pk value of each error or validation info, with duplicates kept, for the
        // domain service to update the result.
        List<Object> pkValueList = Lists.newArrayListWithCapacity(operationResult.getBillCount());
        Optional.ofNullable(operationResult.getAllErrorOrValidateInfo())
                .ifPresent(errorValidate -> errorValidate.forEach(result -> {
                    // Each info entry is cast to OperateInfo.
                    IOperateInfo operateInfo = (OperateInfo) result;
                    Object pkValue = operateInfo.getPkValue();
                    pkValueList.add(pkValue);
                }));
        CERTIFICATEMGDOMAINSERVICE.updateOperationResult(operationResult, pkValueList.toArray());
    }

    /**
     * 操作执行前事件
     * 删除分录行前校验
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // Row deletion is cancelled whenever checkEntityRow returns true for the entry grid.
        if ("deleteentry".equals(operate.getOperateKey())) {
            boolean entryEntity = FIL_PERSON_LIST_FORM_SERVICE.checkEntityRow(this.getView(), "entryentity");
            if (entryEntity) {
                args.setCancel(true);
            }
        }
    }

    /**
     * 界面数据绑定事件
     *
     * @param e 事件参数
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // At open, the registration page and prompt panel are hidden and the storage toolbar is
        // shown.
        this.getView().setVisible(Boolean.FALSE, "tabinreg", "flexprompt", "flexprompt");
        this.tabInStorage();
        // Fills the initial rows from the certificates the domain service returns for this view.
        this.entryAssignment();
        Label label = this.getControl("labconcerttype");
        String labName = ResManager.loadKDString("中华人民共和国往来港澳通行证、中华人民共和国往来台湾通行证", "CertificateSerPlugin_1", "sihc-soefam-formplugin", new Object[0]);
        // Sets the type label to a fixed localized text naming the two travel-permit types.
        label.setText(labName);
        // Puts placeholder values into the mandatory reg fields: number "0" and the current date.
        this.setNotNull();
    }


    /**
     * 获取证件信息
     *
     * @param personIdList
     * @return
     */
    private Map<Long, List<Map<String, Object>>> queryCertInfo(List<String> personIdList) {
        // Looks up the persons' contact info and extracts their hrpi_percre credential lists,
        // keyed by Long person id.
        Map<String, Map<String, Object>> employeeInfo = PrintTemplateExternalService.getContactInfoMap(personIdList);
        return PrintTemplateExternalService.getTargetResult(employeeInfo, "hrpi_percre");
    }

    /**
     * 初始化模板数据，主要是业务数据
     *
     * @param certificateArray 人员证照证件信息
     * @param perCreInfoMap    人员证件信息
     */
    private void initContent(DynamicObject[] certificateArray, Map<Long, List<Map<String, Object>>> perCreInfoMap) {
        // Records from getEffectiveData are keyed by certificate id and supply storagedate and
        // remark when present.
        Map<Long, DynamicObject> historyRecordMap = CERTIFICATEINREGDOMAINSERVICE.getEffectiveData(certificateArray);
        // The row count before appending is the first new row's index. Example: with 3 existing
        // rows and 2 certificates, rows 3 and 4 are filled.
        int num = this.getModel().getEntryRowCount("entryentity");
        if (certificateArray.length != 0) {
            // No rows are created for an empty array, and the loop below then does nothing.
            this.getModel().batchCreateNewEntryRow("entryentity", certificateArray.length);
        }
        for (DynamicObject certificate : certificateArray){
            // A holder without credential records yields null, and updateModelValue then relies on
            // the certificate's own data.
            List<Map<String, Object>> personInfo = perCreInfoMap.get(certificate.getLong("filperson.person.id"));
            this.updateModelValue(certificate, historyRecordMap, num, personInfo);
            num++;
        }
    }

    /**
     * 设置入库信息分类和入库信息页签
     *
     * @param num
     */
    private void updateModelValue(DynamicObject certificate,
                                  Map<Long, DynamicObject> historyRecordMap,
                                  int num, List<Map<String, Object>> perCreInfo) {
        // Storage date and remark come from the record only when set; otherwise the new row keeps
        // its defaults.
        DynamicObject historyObj = historyRecordMap.get(certificate.getLong("id"));
        if (historyObj != null && historyObj.get("storagedate") != null) {
            this.getModel().setValue("storagedate", historyObj.get("storagedate"), num);
        }
        if (historyObj != null && historyObj.get("remark") != null) {
            this.getModel().setValue("remark", historyObj.get("remark"), num);
        }
        this.getModel().setValue("certificateentity", certificate, num);
        this.getModel().setValue("filpermanage", certificate.get("filperson"), num);
        this.getModel().setValue("storagelocation", certificate.getString("storageplace"), num);
        this.getModel().setValue("onfilenum", certificate.getString("onfilenum"), num);
        DynamicObject certInfoObj = certificate.getDynamicObject("certinfo");
        // With certinfo effectivestatus "0", only the holder's credentials are used, and nothing
        // falls back to certinfo. In every other case, including a null certinfo, a matching
        // credential wins and certinfo fields fill in otherwise.
        if (certInfoObj != null && "0".equals(certInfoObj.getString("effectivestatus"))) {
            if (perCreInfo != null) {
                setCertinfo(certificate, num, perCreInfo);
            }
        } else {
            if (perCreInfo != null) {
                // Dates are compared as yyyy-MM-dd strings, which sort chronologically;
                // expirationdate is read as a string in that same form.
                String currentDate = HRDateTimeUtils.format(new Date(), "yyyy-MM-dd");
                for (Map<String, Object> map : perCreInfo) {
                    // A credential matches when its type number equals that of the certificate's
                    // type.
                    if (certificate.getString("concerttype.credentialstype.number").equals(map.get("credentialstype_number"))) {
                        String expirationDate = (String) map.get("expirationdate");
                        // compareTo < 1 means today is on or before the expiry date, so a
                        // credential expiring today still counts as valid.
                        if (map.get("expirationdate") != null && currentDate.compareTo(expirationDate) < 1) {
                            this.getModel().setValue("certnumber", map.get("number"), num);
                            this.getModel().setValue("signdate", map.get("issuedate"), num);
                            this.getModel().setValue("pervaldate", map.get("expirationdate"), num);
                            this.getModel().setValue("signorg", map.get("issuingauthor"), num);
                            this.getModel().setValue("signplace", map.get("issuingplace"), num);
                            this.getModel().setValue("faceimageentity", map.get("faceimage"), num);
                            // Returning ends the search at the first valid match in list order and
                            // skips the certinfo fallback, so remarks is not set.
                            return;
                        } else {
                            // A credential with no expiry date is accepted too. An expired one is
                            // skipped, and the loop keeps searching.
                            if (map.get("expirationdate") == null) {
                                this.getModel().setValue("certnumber", map.get("number"), num);
                                this.getModel().setValue("signdate", map.get("issuedate"), num);
                                this.getModel().setValue("pervaldate", map.get("expirationdate"), num);
                                this.getModel().setValue("signorg", map.get("issuingauthor"), num);
                                this.getModel().setValue("signplace", map.get("issuingplace"), num);
                                this.getModel().setValue("faceimageentity", map.get("faceimage"), num);
                                return;
                            }
                        }
                    }
                }
            }
            // Fallback when no credential matched, or there were none. These fields come from the
            // certificate's certinfo, and faceimageentity stays unset.
            this.getModel().setValue("certnumber", certificate.getString("certinfo.certnumber"), num);
            this.getModel().setValue("signdate", certificate.get("certinfo.signdate"), num);
            this.getModel().setValue("pervaldate", certificate.get("certinfo.pervaldate"), num);
            this.getModel().setValue("signorg", certificate.get("certinfo.signorg"), num);
            this.getModel().setValue("signplace", certificate.get("certinfo.signplace"), num);
            this.getModel().setValue("remarks", certificate.get("certinfo.remarks"), num);
        }
    }

    /**
     * Uses the same matching as updateModelValue's loop, stopping at the first credential that is
     * unexpired or has no expiry. If none matches, the row's certificate fields stay empty, since
     * this path has no certinfo fallback.
     */
    private void setCertinfo(DynamicObject certificate, int num, List<Map<String, Object>> perCreInfo) {
        String currentDate = HRDateTimeUtils.format(new Date(), "yyyy-MM-dd");
        for (Map<String, Object> map : perCreInfo) {
            if (certificate.getString("concerttype.credentialstype.number").equals(map.get("credentialstype_number"))) {
                String expirationDate = (String) map.get("expirationdate");
                if (map.get("expirationdate") != null && currentDate.compareTo(expirationDate) < 1) {
                    this.getModel().setValue("certnumber", map.get("number"), num);
                    this.getModel().setValue("signdate", map.get("issuedate"), num);
                    this.getModel().setValue("pervaldate", map.get("expirationdate"), num);
                    this.getModel().setValue("signorg", map.get("issuingauthor"), num);
                    this.getModel().setValue("signplace", map.get("issuingplace"), num);
                    this.getModel().setValue("faceimageentity", map.get("faceimage"), num);
                    break;
                } else {
                    if (map.get("expirationdate") == null) {
                        this.getModel().setValue("certnumber", map.get("number"), num);
                        this.getModel().setValue("signdate", map.get("issuedate"), num);
                        this.getModel().setValue("pervaldate", map.get("expirationdate"), num);
                        this.getModel().setValue("signorg", map.get("issuingauthor"), num);
                        this.getModel().setValue("signplace", map.get("issuingplace"), num);
                        this.getModel().setValue("faceimageentity", map.get("faceimage"), num);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 从证照登记赋值回分录
     */
    private void setEntityModelValue() {
        // Precondition: a certnumber click must have stored currentrowindex; the cast fails if it
        // is null.
        int currentRowIndex = (int) this.getModel().getValue("currentrowindex");
        this.getModel().setValue("certnumber", this.getModel().getValue("certnumberreg"), currentRowIndex);
        this.getModel().setValue("signdate", this.getModel().getValue("signdatereg"), currentRowIndex);
        this.getModel().setValue("pervaldate", this.getModel().getValue("pervaldatereg"), currentRowIndex);
        this.getModel().setValue("signorg", this.getModel().getValue("signorgreg"), currentRowIndex);
        this.getModel().setValue("signplace", this.getModel().getValue("signplacereg"), currentRowIndex);
        this.getModel().setValue("remarks", this.getModel().getValue("remarksreg"), currentRowIndex);
        // The index is already held in the local variable, so clearing the field does not affect
        // the image copy below.
        this.getModel().setValue("currentrowindex", null);
        // The image is taken from the registration image field before tabCutOne clears it.
        this.getModel().setValue("faceimageentity", this.getModel().getValue("faceimage"), currentRowIndex);
    }

    /**
     * 向证照登记中赋值
     *
     * @param currentRowIndex
     */
    private void setCertModify(int currentRowIndex) {
        this.getModel().setValue("certnumberreg", this.getModel().getValue("certnumber", currentRowIndex));
        this.getModel().setValue("signdatereg", this.getModel().getValue("signdate", currentRowIndex));
        this.getModel().setValue("pervaldatereg", this.getModel().getValue("pervaldate", currentRowIndex));
        this.getModel().setValue("signorgreg", this.getModel().getValue("signorg", currentRowIndex));
        this.getModel().setValue("signplacereg", this.getModel().getValue("signplace", currentRowIndex));
        this.getModel().setValue("remarksreg", this.getModel().getValue("remarks", currentRowIndex));
        // The row index is kept in a model field so a later okreg in afterDoOperation can find the
        // row to update.
        this.getModel().setValue("currentrowindex", currentRowIndex);
        String imgPath = (String) this.getModel().getValue("faceimageentity", currentRowIndex);
        // The page-cache flag noChange is "true" only while this write fires its change event, and
        // it is reset to "false" right after.
        if (imgPath != null && !imgPath.equals("")) {
            this.getPageCache().put("noChange", "true");
            this.getModel().setValue("faceimage", imgPath);
            this.getPageCache().put("noChange", "false");
        }
    }

    /**
     * 设置默认值
     */
    private void setNotNull() {
        // Placeholders fill the fields that the certnumber click makes mandatory.
        this.getModel().setValue("certnumberreg", "0");
        this.getModel().setValue("pervaldatereg", new Date());
    }

    /**
     * 字段改变回调事件
     *
     * @param args
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // Every field change is passed with the view to OCRIdentify.
        CERTIFICATEMGDOMAINSERVICE.OCRIdentify(args, this.getView());
    }

    /**
     * 批量按钮提示前事件
     * @param beforeShowTipsEvent 事件参数
     */
    @Override
    public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
        EntryGrid entryGrid  = this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // With no row selected, a notice is shown and the tips are cancelled.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CertificateInRegPlugin_2", "sihc-soefam-formplugin", new Object[0]));
            beforeShowTipsEvent.setCancel(true);
        }
    }

    /**
     * 批量按钮提示后事件
     * @param afterShowTipsEvent 事件参数
     */
    @Override
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {
    }

    /**
     * 实现证件和许可信息的赋值
     */
    public void entryAssignment(){
        //获取选中的证照
        DynamicObject[] certificateArray = CERTIFICATEINREGDOMAINSERVICE.getCertificateArray(this.getView());
        // Person ids are taken from each certificate's filperson as strings, one per certificate,
        // duplicates included.
        List<String> personIdList = Arrays.stream(certificateArray).map(dy -> dy.getString("filperson.person.id")).collect(Collectors.toList());
        Map<Long, List<Map<String, Object>>> perCreInfoMap = queryCertInfo(personIdList);
        this.initContent(certificateArray, perCreInfoMap);
    }
}
