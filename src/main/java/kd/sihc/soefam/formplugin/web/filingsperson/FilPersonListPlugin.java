/*
 * Drives the filing-person list page: it sets the row ordering, pins the photo and name columns,
 * and fills the rank, grade and cadre-type cells from employee data loaded once per page. Toolbar
 * add buttons check permissions, open a picker, and chain through close callbacks to a second form
 * and then to a form-service call that saves the new records. Pre-operations (preignore,
 * preexitignore, preauditeff, preauditloseeff) have their validation errors cleared and show a
 * confirm box. Its callback then runs the real operation. After that, afterDoOperation refreshes
 * the list or dispatches the rule task.
 */
package kd.sihc.soefam.formplugin.web.filingsperson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soefam.business.application.external.hrmp.HrpiQueryServiceHelper;
import kd.sihc.soefam.business.domain.filingspersonmg.helper.FilPersonMgHelper;
import kd.sihc.soefam.business.domain.license.LicenseService;
import kd.sihc.soefam.business.formservice.FilPersonListFormService;
import kd.sihc.soefam.business.queryservice.FilPersonQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.business.task.FilPerRuleTask;
import kd.sihc.soefam.common.constants.filingsperson.FilPersonListConstants;
import kd.sihc.soefam.common.utils.PermissionUtils;

/**
 * The three lookup maps are instance state: beforePackageData fills them for the rows on the
 * current page, and packageData reads them cell by cell.
 */
public class FilPersonListPlugin extends AbstractListPlugin implements FilPersonListConstants {

    /**
     * 人员列表服务
     */
    private static final FilPersonListFormService FIL_PERSON_LIST_FORM_SERVICE =
        ServiceFactory.getService(FilPersonListFormService.class);

    /**
     * 人员查询服务
     */
    private static final FilPersonQueryService FIL_PERSON_QUERY_SERVICE =
        ServiceFactory.getService(FilPersonQueryService.class);

    /**
     * 备案规则service
     */
    private static final FilPerRuleTask FIL_PER_RULE_TASK = ServiceFactory.getService(FilPerRuleTask.class);


    /**
     * 排序条件
     * iscadre desc 是否干部列表 = 是
     * cadrefile.rulesortnum asc 干部管理关联的备案规则的排序号
     * cadrefile.usersortnum asc 干部管理关联的自定义排序号
     * recpersontype asc 备案人员类型 按照排定
     * iregscopedate desc,modifytime desc 按照备案失效日期 纳入排名，再按照修改时间进行排序
     */
    private static final String ORDER_FILTER =
        ",recpersontype asc,iregscopedate desc,modifytime desc";

    /**
     * 职级
     */
    Map<Object, DynamicObject> gradeRankMap = new HashMap<>(1000);

    /**
     * 人员-人员信息
     */
    Map<Long, Long> personMgMap = new HashMap<>(20);

    /**
     * 人员-干部子类型
     */
    Map<Object, String> empCadreMap = new HashMap<>(20);

    /**
     * 产品许可服务
     */
    private static final LicenseService LICENSE_SERVICE =
        ServiceFactory.getService(LicenseService.class);

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // ORDER_FILTER begins with a comma so it can be appended straight after the cadre-based
        // keys; the full order is cadre flag, rule sort number, user sort number, person type,
        // then the two descending date keys.
        event.setOrderBy("iscadre desc,cadrefile.rulesortnum asc,cadrefile.usersortnum asc" + ORDER_FILTER);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The same plugin serves more than one list form, so the form id decides which add button
        // gets a listener.
        String entityId = ((ListView) this.getView()).getBillFormId();
        // On soefam_filperlist only tbladd is handled; on any other form only tbladdfiling is, and
        // beforeItemClick branches on these same keys.
        if ("soefam_filperlist".equals(entityId)) {
            this.addItemClickListeners("tbladd");
        } else {
            this.addItemClickListeners("tbladdfiling");
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<String> fixedColumnList = new ArrayList<>(10);
        fixedColumnList.add("person.headsculpture");
        fixedColumnList.add("person.name");
        // getListColumn is called directly on each key, so both columns must exist in the list
        // layout for the fixed flag to be set.
        fixedColumnList.forEach(column -> args.getListColumn(column).setFixed(true));
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        // 获取至列表的数据
        List<Object> pkIdList = e.getPageData().stream()
            .map(DataEntityBase::getPkValue).collect(Collectors.toList());

        // 获取人员
        DynamicObject[] personMgList = FilPersonMgHelper.init()
            .query("employee", new QFilter("id", "in", pkIdList).toArray());

        // Maps each page row id to its employee id; ids come from an "id in" filter so each key
        // occurs once, and packageData uses this map to go from a row to employee-keyed data.
        this.personMgMap = Arrays.stream(personMgList).collect(Collectors
            .toMap(dynamicObject -> dynamicObject.getLong("id"),
                dynamicObject -> dynamicObject.getLong("employee.id")));

        // 查询职级
        DynamicObject[] empJobRelList = HrpiQueryServiceHelper.getEmpjobrelByEmployeeId(
            Arrays.asList(this.personMgMap.values().toArray()), "employee,joblevel,jobgrade");
        // Entries are added with put keyed by employee id, so if an employee has several job
        // relations, the last one returned wins.
        for (DynamicObject dynamicObject : empJobRelList) {
            this.gradeRankMap.put(dynamicObject.getLong("employee.id"), dynamicObject);
        }

        // 查询干部子类型
        DynamicObject[] empCadres = HrpiQueryServiceHelper.getEmpCadreByEmployee(
            new ArrayList<>(this.personMgMap.values()));
        // The merge function keeps the first cadre type name when one employee has several cadre
        // records, instead of failing on the duplicate key.
        this.empCadreMap = Arrays.stream(empCadres).collect(Collectors.toMap(
            dynamicObject -> dynamicObject.getLong("employee.id"),
            dynamicObject -> dynamicObject.getString("cadretype.name"), (v1, v2) -> v1));

    }

    @Override
    public void packageData(PackageDataEvent pkd) {
        super.packageData(pkd);
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) pkd.getSource();
        // packageData runs once per cell, so the field key picks which of the three derived
        // columns, if any, this call formats.
        String fieldKey = columnDesc.getFieldKey();
        Object pkValue = pkd.getRowData().getPkValue();
        // A row not loaded in beforePackageData gives a null empId, the map lookups below then
        // return null, and the cell keeps its default value.
        Long empId = this.personMgMap.get(pkValue);
        if (HRStringUtils.equals("rank", fieldKey)) {
            DynamicObject empJobRelObj = this.gradeRankMap.get(empId);
            // When the employee has no job relation record, no format value is set, so the rank
            // cell shows whatever the framework produced.
            Optional.ofNullable(empJobRelObj).ifPresent(
                dynamicObject -> pkd.setFormatValue(empJobRelObj.getString("joblevel.name"))
            );
        } else if (HRStringUtils.equals("grade", fieldKey)) {
            DynamicObject empJobRelObj = this.gradeRankMap.get(empId);
            Optional.ofNullable(empJobRelObj).ifPresent(
                dynamicObject -> pkd.setFormatValue(empJobRelObj.getString("jobgrade.name"))
            );
        } else if (HRStringUtils.equals("cadrefile.cadrecategory.name", fieldKey)) {
            // The cadre category from the filing's own cadre file takes priority; the employee's
            // cadre type is only a fallback.
            String cadreCateGory = pkd.getRowData().getString("cadrefile.cadrecategory.name");
            if (HRStringUtils.isEmpty(cadreCateGory)) {
                // For example, a row whose cadre file has no category but whose employee has a
                // cadre type shows that type's name; if both are missing, null is set.
                pkd.setFormatValue(this.empCadreMap.get(empId));
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // 新增
        if ("tbladd".equals(itemKey)) {
            //人员备案列表新增权限判断
            boolean hasPerm =
                PermissionUtils.checkPermission("soefam_filperlist", "47156aff000000ac");
            // The permission is checked on soefam_filperlist with a fixed permission item id; the
            // error text names the right that is missing.
            if (!hasPerm) {
                getView().showErrorNotification(ResManager.loadKDString("无“待进入名单管理”的“新增”权限，请联系管理员。",
                    "FilPersonListPlugin_0", "sihc-soefam-formplugin"));
            } else {
                // The picker's close callback id close_addper routes its result to closedCallBack,
                // which opens the second step of the add flow.
                ListShowParameter employeeShowParam =
                    FIL_PERSON_LIST_FORM_SERVICE.getEmployeeShowParam(
                        new CloseCallBack(this, "close_addper"));
                this.getView().showForm(employeeShowParam);
            }
            // The default add action is cancelled whether or not permission was granted, so the
            // standard new-record form never opens from this button.
            evt.setCancel(true);
        } else if ("tbladdfiling".equals(itemKey)) {
            // 选择员工
            // 新增记录权限判断
            boolean hasPerm =
                PermissionUtils.checkPermission("soefam_filingperpenter", "47156aff000000ac");
            // Two separate checks must pass here: the add right on soefam_filingperpenter and then
            // the query right on soefam_filpermanage.
            if (!hasPerm) {
                getView().showErrorNotification(ResManager.loadKDString("无“待退出名单管理”的“新增”权限，请联系管理员。",
                    "FilPersonListPlugin_1", "sihc-soefam-formplugin"));
            } else {
                // 查询权限判断
                boolean manHasPerm =
                    PermissionUtils.checkPermission("soefam_filpermanage", "47150e89000000ac");
                if (!manHasPerm) {
                    getView().showErrorNotification(ResManager.loadKDString("无“备案人员管理”的“查询”权限，请联系管理员。",
                        "FilPersonListPlugin_4", "sihc-soefam-formplugin"));
                } else {
                    // Selections from this picker return through close_addfiling and become filing
                    // records directly, with no second form.
                    ListShowParameter employeeShowParam =
                        FIL_PERSON_LIST_FORM_SERVICE.getListShowParameter(
                            new CloseCallBack(this, "close_addfiling"));
                    this.getView().showForm(employeeShowParam);
                }
            }
            evt.setCancel(true);
        } else if ("tblauditeff".equals(itemKey)
            && LICENSE_SERVICE.isOverLicenseNum(getView(), "soefam_filperlist")) {
            // Audit is blocked before it starts when the license service reports the licensed
            // number is exceeded for soefam_filperlist.
            evt.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 刷新时同步刷新父页面
        if ("refresh".equals(operateKey) && getView().getParentView() != null) {
            // A refresh inside an embedded list also reloads the parent page; sendFormAction
            // pushes that parent's pending actions to the client.
            getView().getParentView().invokeOperation("refresh_data");
            getView().sendFormAction(this.getView().getParentView());
        }
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult == null) {
            // The parent refresh above runs even when no operation result exists; every branch
            // below needs the result.
            return;
        }
        // 备案人员信息维护
        if ("modpertype".equals(operateKey) && operationResult.getSuccessPkIds() != null
            && operationResult.getSuccessPkIds().size() > 0) {
            // When at least one selected row passed modpertype, the errors of the other rows are
            // dropped and the result is marked successful, so the branch further down still opens
            // the edit form.
            operationResult.setSuccess(true);
            operationResult.setAllErrorInfo(Collections.emptyList());
            operationResult.setValidateResult(new ValidateResultCollection());
        }
        // 去掉验证提示
        if ("preignore".equals(operateKey) || "preexitignore".equals(operateKey)
            || "preauditeff".equals(operateKey) || "preauditloseeff".equals(operateKey)) {
            // These four pre-operations only collect the selection; clearing their errors
            // suppresses the framework's message so the confirm box below is the only prompt.
            operationResult.setSuccess(true);
            operationResult.setAllErrorInfo(Collections.emptyList());
            operationResult.setValidateResult(new ValidateResultCollection());
        }
        // 备案人员信息维护
        if ("modpertype".equals(operateKey) && operationResult.isSuccess()) {
            // 获取选中备案人员的id
            List<Long> selectIds =
                operationResult.getSuccessPkIds().stream().map(id -> id != null ? Long.parseLong(id.toString()) : 0L)
                    .collect(Collectors.toList());
            // 初始化打开修改类型弹窗
            CloseCallBack closeCallBack = new CloseCallBack(this, "close_modpertype");
            // The list's form id is passed with the selected ids so the type-edit form knows which
            // list it was opened from.
            String entityId = ((ListView) this.getView()).getBillFormId();
            FormShowParameter showParameter =
                FIL_PERSON_LIST_FORM_SERVICE.getFormShowParameter("soefam_modpertype",
                    closeCallBack, selectIds, entityId);
            // Its close callback close_modpertype only refreshes the list when that form returns
            // data.
            getView().showForm(showParameter);

            //移至忽略
        } else if ("preignore".equals(operateKey) && operationResult.isSuccess()) {
            // The confirm box carries close_ignore, and confirmCallBack runs the real ignore
            // operation only when the user answers Yes.
            this.setPopIgnPrompts("close_ignore", operationResult);
            //移至忽略(针对备案人员管理)
        } else if ("preexitignore".equals(operateKey) && operationResult.isSuccess()) {
            this.setPopIgnPrompts("close_exitignore", operationResult);
            //号码生效 审核动作生效
        } else if ("preauditeff".equals(operateKey) && operationResult.isSuccess()) {
            // Effect and lose-effect audits use one prompt builder; the callback id both selects
            // the message text and routes the answer in confirmCallBack.
            this.setPopAudPrompts("close_preauditeff", operationResult);
            //失效 审核动作失效
        } else if ("preauditloseeff".equals(operateKey) && operationResult.isSuccess()) {
            this.setPopAudPrompts("close_preauditloseeff", operationResult);
            //号码生效
        } else if ("auditeff".equals(operateKey)) {
            // auditeff is invoked from confirmCallBack, and once it finishes the list is simply
            // reloaded.
            this.getView().invokeOperation("refresh");

            //失效 纳入备案规则任务调度服务
        } else if ("auditloseeff".equals(operateKey)) {
            // 获取选中备案人员的id
            List<Long> selectIds =
                operationResult.getSuccessPkIds().stream().map(id -> id != null ? Long.parseLong(id.toString()) : 0L)
                    .collect(Collectors.toList());
            // Success ids are mapped to their employees because the rule task takes employee ids,
            // not filing record ids; a null id becomes 0 when mapped.
            DynamicObject[] filPersonInfo = FIL_PERSON_QUERY_SERVICE.getFilPersonInfos(selectIds);
            List<Long> employeeId =
                Arrays.stream(filPersonInfo).map(filPer -> filPer.getLong("employee.id")).collect(Collectors.toList());
            // The rule task is dispatched with the fixed code "2" and no second argument, after
            // which the list is refreshed.
            FIL_PER_RULE_TASK.dispatchRuleTask("2", null, employeeId, getView());
            this.getView().invokeOperation("refresh");
        } else if ("ignore".equals(operateKey) && operationResult.isSuccess()) {
            // Ignore and exit-ignore complete the two-step flow started by preignore and
            // preexitignore, so only a reload is left to do.
            this.getView().invokeOperation("refresh");
        } else if ("exitignore".equals(operateKey) && operationResult.isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Each callback id was set by setPopIgnPrompts or setPopAudPrompts, and any answer other
        // than Yes leaves the selection unchanged.
        String callBackId = messageBoxClosedEvent.getCallBackId();

        // 弹框的回调监听事件
        if ("close_ignore".equals(callBackId)
            && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 移至忽略 执行操作
            this.getView().invokeOperation("ignore");
        } else if ("close_exitignore".equals(callBackId)
            && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 移至忽略(针对备案人员管理) 执行操作
            this.getView().invokeOperation("exitignore");
        } else if ("close_preauditeff".equals(callBackId)
            && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 号码生效 执行操作
            if (!FIL_PERSON_LIST_FORM_SERVICE.checkEffectLicense(getView())) {
                // If the effect-license check fails, auditeff is never invoked, so nothing is
                // audited even after the user confirmed.
                return;
            }
            this.getView().invokeOperation("auditeff");
        } else if ("close_preauditloseeff".equals(callBackId)
            && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 失效 执行操作
            this.getView().invokeOperation("auditloseeff");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String key = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Action ids are the ones given to CloseCallBack in beforeItemClick, afterDoOperation and
        // the close_addper case; a null return value in any case means the user closed without
        // choosing.
        switch (key) {
            case "close_addper":
                // Step one of the add flow: picked employees are passed to soefam_addfilper, whose
                // result comes back as chanage_addper.
                if (returnData != null) {
                    // 获取人员id
                    ListSelectedRowCollection selectedRows =
                        (ListSelectedRowCollection) returnData;
                    // 存储人员id的集合
                    List<Long> employeeIds = selectedRows.stream()
                        .map(selectRow -> (Long) selectRow.getPrimaryKeyValue())
                        .collect(Collectors.toList());
                    // 初始化打开人员信息弹窗
                    CloseCallBack closeCallBack = new CloseCallBack(this, "chanage_addper");
                    String entityId = ((ListView) this.getView()).getBillFormId();
                    FormShowParameter showParameter =
                        FIL_PERSON_LIST_FORM_SERVICE.getModPersonFormShowParameter(
                            "soefam_addfilper", closeCallBack, employeeIds, entityId);
                    this.getView().showForm(showParameter);
                }
                break;
            case "close_addfiling":
                if (returnData != null) {
                    //人员备案列表新增权限判断
                    boolean hasPerm =
                        PermissionUtils.checkPermission("soefam_filingperpenter", "47156aff000000ac");
                    // The add right is checked again when the picker closes, and a failure stops
                    // here before any record is created.
                    if (!hasPerm) {
                        getView().showErrorNotification(
                            ResManager.loadKDString("无“待退出名单管理”的“新增”权限，请联系管理员。",
                                "FilPersonListPlugin_1", "sihc-soefam-formplugin"));
                        return;
                    }
                    // 获取人员id
                    ListSelectedRowCollection selectedRows =
                        (ListSelectedRowCollection) returnData;
                    // 存储人员id的集合
                    List<Long> filPerIds = selectedRows.stream()
                        .map(selectRow -> (Long) selectRow.getPrimaryKeyValue())
                        .collect(Collectors.toList());
                    // 动作类型：退出
                    FIL_PERSON_LIST_FORM_SERVICE.addFilingPerOperate(this.getView(), filPerIds);
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "chanage_addper":
                if (returnData != null) {
                    //人员列表新增权限判断
                    boolean hasPerm =
                        PermissionUtils.checkPermission("soefam_filperlist", "47156aff000000ac");
                    // Same right as for tbladd, checked once more before saving what the second
                    // form returned.
                    if (!hasPerm) {
                        getView().showErrorNotification(
                            ResManager.loadKDString("无“待进入名单管理”的“新增”权限，请联系管理员。",
                                "FilPersonListPlugin_0", "sihc-soefam-formplugin"));
                        return;
                    }
                    // 人员和选人的信息
                    @SuppressWarnings("unchecked")
                    Map<Long, Map<Long, Long>> empIdAndTypeId =
                        (Map<Long, Map<Long, Long>>) returnData;
                    // 存储人员id的集合
                    List<Long> employeeIds =
                        empIdAndTypeId.keySet().stream().collect(Collectors.toList());
                    // 动作类型：进入
                    FIL_PERSON_LIST_FORM_SERVICE.addEmpPerOperate(this.getView(), employeeIds,
                        empIdAndTypeId);
                    // The refresh runs after addEmpPerOperate returns so the new rows are loaded
                    // into the list.
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "close_modpertype":
                if (returnData != null) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }

    }

    /**
     * 设置忽略提示
     *
     */
    private void setPopIgnPrompts(String closeFlag,
        OperationResult operationResult) {

        // The bill count from the pre-operation picks singular or plural wording, for example 3
        // gives the plural text with 3 inserted through %s.
        int billCount = operationResult.getBillCount();
        String message;
        if (billCount == 1) {
            message = ResManager.loadKDString("忽略该记录后，将无法恢复，确定忽略？",
                "FilPersonListPlugin_2", "sihc-soefam-formplugin");

        } else {
            message = String.format(ResManager.loadKDString("忽略选中的%s条记录后，将无法恢复，确定忽略？",
                "FilPersonListPlugin_3", "sihc-soefam-formplugin"), billCount);
        }
        // The listener is bound to this plugin with the given flag, so the answer comes back to
        // confirmCallBack under that id.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(closeFlag, this);
        this.getView().showConfirm(message, MessageBoxOptions.OKCancel,
            ConfirmTypes.Default, confirmCallBacks);
    }

    /**
     * 设置审核动作提示
     *
     */
    private void setPopAudPrompts(String closeFlag,
        OperationResult operationResult) {

        String message;
        int billCount = operationResult.getBillCount();
        // Four texts arise from two choices: one record or several, and becoming or leaving filing
        // person, decided by whether the flag is close_preauditeff.
        if (billCount == 1) {
            if ("close_preauditeff".equals(closeFlag)) {
                message = ResManager.loadKDString("审核该记录后，该人员将成为备案人员，无法恢复，确定审核？",
                    "FilPersonListPlugin_5", "sihc-soefam-formplugin");
            } else {
                message = ResManager.loadKDString("审核该记录后，该人员将退出备案人员，无法恢复，确定审核？",
                    "FilPersonListPlugin_6", "sihc-soefam-formplugin");
            }
        } else {
            if ("close_preauditeff".equals(closeFlag)) {
                // Here the count is passed as an extra argument to loadKDString instead of through
                // String.format as in setPopIgnPrompts.
                message = ResManager.loadKDString("审核选中的%s条记录后，选中人员将成为备案人员，无法恢复，确定审核？",
                    "FilPersonListPlugin_7", "sihc-soefam-formplugin", billCount);
            } else {
                message = ResManager.loadKDString("审核选中的%s条记录后，选中人员将退出备案人员，无法恢复，确定审核？",
                    "FilPersonListPlugin_8", "sihc-soefam-formplugin", billCount);
            }
        }
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(closeFlag, this);
        // OKCancel is used, and confirmCallBack acts only on the Yes result.
        this.getView().showConfirm(message, MessageBoxOptions.OKCancel,
            ConfirmTypes.Default, confirmCallBacks);
    }

}
