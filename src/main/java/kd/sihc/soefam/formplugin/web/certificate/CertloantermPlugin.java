/*
 * Fills and manages a lend-registration grid ("entryentity") in which each row holds one
 * certificate. Rows come from entryAssignment, which reads a JSON id list from the "idList" custom
 * parameter, queries those certificates and appends one row each, along with a linked application
 * and its form-type label where one exists. It runs on bind and again when the "addline"
 * certificate picker closes. The "sihc_precheck" operation is authorized against the certificate
 * entity using the grid's ids, and afterwards rows whose certificate did not succeed are dropped.
 * The "relevancyapply" button opens the applications tied to the current row's certificate, and
 * picking one writes its id and form type back into that row.
 */
package kd.sihc.soefam.formplugin.web.certificate;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AfterShowTipsEvent;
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
import kd.sihc.soebs.business.form.SoeAbstractFormPlugin;
import kd.sihc.soebs.business.form.events.BeforeCheckAuthorEventArgs;
import kd.sihc.soebs.business.form.events.PreAfterDoOperationEventArgs;
import kd.sihc.soefam.business.domain.certificate.CertificateLendDomainService;
import kd.sihc.soefam.business.domain.certificate.CertificateMgDomainService;
import kd.sihc.soefam.business.domain.faapply.FaApplyDomainService;
import kd.sihc.soefam.business.formservice.CertificateserFormService;
import kd.sihc.soefam.business.formservice.FilPersonListFormService;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * @Description：登记表-加入借出
 */
public class CertloantermPlugin extends SoeAbstractFormPlugin implements RowClickEventListener, TipsListener {

    private static final CertificateserFormService CERTIFICATESERFORMSERVICE = ServiceFactory.getService(CertificateserFormService.class);

    private static final FilPersonListFormService FILPERSONLISTFORMSERVICE = ServiceFactory.getService(FilPersonListFormService.class);

    private static final CertificateQueryService CERTIFICATEQUERYSERVICE = new CertificateQueryService();

    private static final CertificateLendDomainService CERTIFICATELENDDOMAINSERVICE = new CertificateLendDomainService();

    private static final CertificateMgDomainService CERTIFICATEMGDOMAINSERVICE = CertificateMgDomainService.init();

    private static final FaApplyDomainService FAAPPLYDOMAINSERVICE = new FaApplyDomainService();

    /**
     * Action id of the application lookup opened by showList; closedCallBack matches it to write
     * the picked application into the current row.
     */
    private static final String CART_CERT_CLOSE = "CART_CERT_CLOSE";


    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("relevancyapply", "batch");
        //按钮注册提示监听
        Button batch = this.getControl("batch");
        // Lets beforeShowTips block the batch button's tips when no grid row is selected.
        batch.addTipsListener(this);
    }


    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Runs before binding so the rows built from "idList" exist when the form first shows;
        // entryAssignment appends after any rows already present.
        entryAssignment();

        //判断适用场景
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A "pageSource" of "1" hides both row-editing buttons, so that scene can only work with
        // the rows handed in.
        if ("1".equals(formShowParameter.getCustomParam("pageSource"))) {
            //新增和删除分录不显示
            this.getView().setVisible(Boolean.FALSE, "addline", "deleteline");
        }

    }
    /**
     * 预校验时按证照实体进行权限校验
     */
    public void beforeCheckAuthor(BeforeCheckAuthorEventArgs eventArgs) {
        super.beforeCheckAuthor(eventArgs);
        // Only the precheck operation is redirected: rights are checked as "regterminloan" on the
        // certificate entity, for the certificate id of every grid row.
        if ("sihc_precheck".equals(eventArgs.getOption().getOperateKey())) {
            eventArgs.setOperationKey("regterminloan");
            eventArgs.setEntityNumber("soefam_certificate");
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            List<Long> certificateIdList = entity.stream().map(obj -> obj.getLong("certificateentity.id")).collect(Collectors.toList());
            eventArgs.setIds(certificateIdList.toArray());
        }
    }

    @Override
    public void updateOperationResult(OperationResult operationResult, String operationKey){
        super.updateOperationResult(operationResult, operationKey);
        if (null == operationResult) {
            return;
        }
        //当批量操作的单据数不等于1时，进行校验失败回写
        if (operationResult.getBillCount() != 1) {
            List<Object> pkValueList = Lists.newArrayListWithCapacity(operationResult.getBillCount());
            Optional.ofNullable(operationResult.getAllErrorOrValidateInfo()).ifPresent(errorValidateCollection -> {
                errorValidateCollection.forEach(errorValidateInfo -> {
                    OperateInfo operateInfo = (OperateInfo) errorValidateInfo;
                    Object pkValue = operateInfo.getPkValue();
                    pkValueList.add(pkValue);
                });
            });
            CERTIFICATEMGDOMAINSERVICE.updateOperationResult(operationResult, pkValueList.toArray());
        }
    }

    /**
     * 移除预校验失败的分录行
     */
    public void doRemoveFailRow(OperationResult operationResult, AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.doRemoveFailRow(operationResult, afterDoOperationEventArgs);
        if ("sihc_precheck".equals(afterDoOperationEventArgs.getOperateKey())) {
            // The map is used only as a set of successful ids; the merge function keeps the first
            // value so duplicate ids do not make toMap throw.
            Map<Object, Object> successIdMap = operationResult.getSuccessPkIds().stream().collect(Collectors.toMap(obj -> obj, Function.identity(), (v1, v2) -> v1));
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            // A row survives only if its certificate id equals one of the successful primary keys;
            // e.g. with successes {11} and rows for 11 and 12, the row for 12 is removed.
            dynamicObjectCollection.removeIf(nextObj -> !successIdMap.containsKey(nextObj.getDynamicObject("certificateentity").get("id")));
        }
    }

    public void preAfterDoOperation(PreAfterDoOperationEventArgs preAfterDoOperationEventArgs){
        super.preAfterDoOperation(preAfterDoOperationEventArgs);
        // Sets the key on the post-operation event to "confirm" for every operation, whatever key
        // was actually run.
        preAfterDoOperationEventArgs.setOperationKey("confirm");
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //分录删除时校验
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if ("deleteentry".equals(operate.getOperateKey())) {
            // A true result from checkEntityRow cancels the row deletion.
            boolean entryEntity = FILPERSONLISTFORMSERVICE.checkEntityRow(this.getView(),
                    "entryentity");
            if (entryEntity) {
                args.setCancel(true);
            }
        }

        //传递页面场景
        operate.getOption().setVariableValue("pageSource",
                this.getView().getFormShowParameter().getCustomParam("pageSource"));

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        if ("addline".equals(key)) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // Collects the certificates already in the grid so the picker excludes them; e.g. rows
            // for 11 and 12 give the filter "id not in (11, 12)".
            List<Long> certificateIds = entryEntity.stream().map(entry -> entry.getLong("certificateentity.id")).collect(Collectors.toList());
            QFilter filter = new QFilter("id", QCP.not_in, certificateIds);
            // 按管理状态过滤证照
            filter.and(new QFilter("managestatus", QCP.equals, "B"));
            ListShowParameter certificateShowParam = CERTIFICATESERFORMSERVICE.getCertificateListShowParameter(new CloseCallBack(this, "close_addcertifcate"), ResManager.loadKDString("待借出证照", "CertloancheckPlugin_0", "sihc-soefam-formplugin", new Object[]{}), filter);
            // Asks the picker to show certificate numbers; its selection returns through
            // closedCallBack under "close_addcertifcate".
            certificateShowParam.setCustomParam("isShowCertNumber", "1");
            this.getView().showForm(certificateShowParam);

        } else if ("confirm".equals(key) &&
                ((FormOperate) afterDoOperationEventArgs.getSource()).getOption().containsVariable("taskIds")) {
            List<Long> taskIds = JSON.parseArray(((FormOperate) afterDoOperationEventArgs.getSource())
                    .getOption().getVariableValue("taskIds"), Long.class);
            this.getView().returnDataToParent(taskIds);

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        //获取点击的控件
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // The current row decides which certificate's applications are looked up.
        int index = this.getView().getModel().getEntryCurrentRowIndex("entryentity");
        //点击查看相应的外事申请
        if ("relevancyapply".equals(key)) {
            Long pkValue = this.getView().getModel().getEntryEntity("entryentity").get(index)
            .getDynamicObject("certificateentity").getLong("id");
            DynamicObject[] dynamicObjects = CERTIFICATELENDDOMAINSERVICE.getFaidsByCertId(pkValue);
            // A null lookup still opens the list, but with an empty id list, so the "id in" filter
            // shows no applications.
            if (null != dynamicObjects) {
                List<Long> faIds = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("faid")).collect(
                    Collectors.toList());
                this.showList("soefam_faapplication",faIds);
            } else {
                this.showList("soefam_faapplication",new ArrayList<>());
            }



        }
    }

    /**
     * 窗口关闭回传
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Read before branching; the picked application is written into whichever row is current
        // when the lookup closes.
        int index = this.getView().getModel().getEntryCurrentRowIndex("entryentity");
        if (CART_CERT_CLOSE.equals(actionId)) {
            if (closedCallBackEvent.getReturnData() == null || closedCallBackEvent.getReturnData() == "") {
                // Closing the lookup without a selection leaves the row unchanged.
                return;
            }
            ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            //获取选中外事申请的主键
            Object primaryKeyValue = listSelectedRowCollection.get(0).getPrimaryKeyValue();
            DynamicObject faApplication = FAAPPLYDOMAINSERVICE.getApplyformtype(primaryKeyValue);
            this.getView().getModel().setValue("faid", faApplication.get("id"), index);
            this.getView().getModel().setValue("applyformtype", faApplication.get("applyformtype"), index);
        }else if ("close_addcertifcate".equals(actionId)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (selectedRows != null) {
                // The ids replace "idList", and entryAssignment later parses that list's string
                // form, e.g. "[11, 12]", as a JSON array and appends rows for exactly these ids.
                List<Long> ids = selectedRows.stream().map(selectRow -> (Long) selectRow.getPrimaryKeyValue()).collect(Collectors.toList());
                this.getView().getFormShowParameter().setCustomParam("idList", ids);
                entryAssignment();
            }
        }
    }

    /**
     * Opens a modal, single-select 900×600 lookup of pageName in the "bos_listf7" list form,
     * showing only records whose id is in faIds and returning the choice to closedCallBack under
     * CART_CERT_CLOSE.
     */
    private void showList(String pageName,List<Long> faIds) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setMultiSelect(false);
        listShowParameter.setBillFormId(pageName);
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setCustomParam("faIds",faIds);
        listShowParameter.getListFilterParameter().setFilter(new QFilter("id",QCP.in,faIds));
        //定义弹窗的OpenStyle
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
        listShowParameter.setCaption(ResManager.loadKDString("外事申请", "CertreturnregPlugin_0", "sihc-soefam-formplugin", new Object[]{}));
        listShowParameter.setCloseCallBack(new CloseCallBack(this, CART_CERT_CLOSE));
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // With no row selected, the tip is cancelled and the user is told to pick data first.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CertificateInRegPlugin_2",
                    "sihc-soefam-formplugin", new Object[0]));
            beforeShowTipsEvent.setCancel(true);
        }
    }

    @Override
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {

    }

    /**
     * 分录赋值方法
     */
    public void entryAssignment() {
        // Requires the "idList" custom parameter, which holds a JSON array of certificate ids.
        List<Long> idList = JSON.parseArray((this.getView().getFormShowParameter().getCustomParam("idList").toString()), Long.class);
        List<String> propList = Arrays.asList("certinfo", "filperson", "concerttype", "recentfaid", "onfilenum");
        String properties = String.join(",", propList);
        // Results come back in this sort order rather than idList order, and rows are filled from
        // dynamicObjects by position, so the grid follows this sort; if fewer objects than ids are
        // returned, the array access throws and the catch below runs.
        DynamicObject[] dynamicObjects = CERTIFICATEQUERYSERVICE.queryById(properties,
                idList, null, "filperson.cadrefile.rulesortnum asc,filperson.cadrefile.usersortnum asc,filperson.recpersontype.number asc,filperson.iregscopedate desc,filperson asc");
        // Maps each certificate id to one application id; certificates with no entry get no
        // application fields in their row.
        Map<Long, Long> newFaidsMap = CERTIFICATELENDDOMAINSERVICE.getnewFaidsByCertId(idList);
        List<Long> faIds = new ArrayList<>(newFaidsMap.values());
        Map<Long, DynamicObject> applyFormTypeMap = FAAPPLYDOMAINSERVICE.getApplyformtypes(faIds);
        // New rows are appended after the existing ones, and rows tracks the index of the row
        // being filled; e.g. with 2 existing rows and 3 ids, rows 2, 3 and 4 are filled.
        int rows = getModel().getEntryRowCount("entryentity");
        try {
            for (int index = 0; index < idList.size(); index++) {
                getModel().createNewEntryRow("entryentity");
                getModel().setValue("certificateentity", dynamicObjects[index], rows);
                getModel().setValue("certinfo", dynamicObjects[index].getDynamicObject("certinfo"), rows);
                getModel().setValue("filpermanage", dynamicObjects[index].get("filperson"), rows);
                Long faId = newFaidsMap.get(dynamicObjects[index].getLong("id"));
                if (faId != null) {
                    getModel().setValue("faid", faId, rows);
                    // The form-type lookup is keyed by application id and converted to the label
                    // shown in "relevancyapply".
                    Object applyFormType = applyFormTypeMap.get(faId).get("applyformtype");
                    String recentFaIdName = FAAPPLYDOMAINSERVICE.applyFormTypeToString(applyFormType);
                    getModel().setValue("relevancyapply", recentFaIdName, rows);
                }
                rows++;
            }
        } catch (Exception ex) {
            // On any exception only the row being filled is deleted; rows already filled stay in
            // the grid.
            getModel().deleteEntryRow("entryentity", rows);
        }
    }


}
