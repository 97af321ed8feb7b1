/*
 * Backs the batch filing dialog, whose entryentity grid lists the persons to be filed. On load,
 * the grid is filled from the person ids the caller passes as the custom parameter "id". Adding a
 * line opens a picker of persons with effstatus "1" and filingstatus "A" who are not already
 * listed, and the picked ids are appended through the same entryAssignment routine.
 * entryAssignment queries the person records in a fixed sort order and appends one row per record.
 * Where a record has no cadre category, it takes the cadre type name returned by an HR query keyed
 * by employee. The remaining hooks check authorization against the listed persons, drop rows whose
 * operation failed, and block the batch button when no row is selected.
 */
package kd.sihc.soefam.formplugin.web.filingspersonmg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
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
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.form.SoeAbstractFormPlugin;
import kd.sihc.soebs.business.form.events.BeforeCheckAuthorEventArgs;
import kd.sihc.soebs.business.form.events.PreAfterDoOperationEventArgs;
import kd.sihc.soefam.business.application.external.hrmp.HrpiQueryServiceHelper;
import kd.sihc.soefam.business.domain.filingspersonmg.FilPersonMgDomainService;
import kd.sihc.soefam.business.formservice.FilPersonListFormService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.filingsperson.FilPersonConstants;
import kd.sihc.soefam.common.constants.filingspersonmg.FilPersonManageConstants;

/**
 * @desc 批量备案 弹框
 */
public class BatFilingsBoxPlugin extends SoeAbstractFormPlugin
        implements FilPersonConstants, FilPersonManageConstants, TipsListener {

    // 人员主表 领域服务
    private static final FilPersonMgDomainService PERSON_MG_DOMAIN_SERVICE = FilPersonMgDomainService.init();
    // 备案人员服务
    private static final FilPersonListFormService FIL_PERSON_LIST_FORM_SERVICE = ServiceFactory
            .getService(FilPersonListFormService.class);

    /**
     * 人员ID - 干部类别名称缓存MAP
     */
    Map<Object, String> empCadreMap = new HashMap<>(20);

    /**
     * 监听批量备案按钮
     */
    @Override
    public void registerListener(EventObject e) {
        // A tips listener on the batch button lets beforeShowTips cancel the button's tip when
        // nothing is selected.
        super.registerListener(e);
        Button batch = getControl("batch");
        batch.addTipsListener(this);
    }

    /**
     * 界面加载时 备案人员分录赋值
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        // The caller supplies the person ids under the custom parameter "id". New rows are
        // appended after the rows the entry already holds, so the current row count becomes the
        // first index to fill.
        super.beforeBindData(e);
        // 备案人员ID集合
        List<Long> ids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("id");
        // 获取备案分录行数
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        // 备案人员分录 赋值
        this.entryAssignment(ids, entryRowCount);
    }

    /**
     * 删除分录前校验，校验不通过时取消删除
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // Deleting entry rows is cancelled whenever the form service's row check on entryentity
        // returns true.
        if ("deleteentry".equals(operate.getOperateKey())) {
            boolean checkEntityRow = FIL_PERSON_LIST_FORM_SERVICE.checkEntityRow(this.getView(), "entryentity");
            if (checkEntityRow) {
                args.setCancel(true);
            }
        }
    }

    /**
     * 备案人员 增行操作
     *
     * @param afterDoOperationEventArgs 操作事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Ids already in the grid are excluded from the picker, so the same person cannot be added
        // twice. For example, with persons 5 and 8 listed, the filter is id not in [5, 8].
        if ("addline".equals(operateKey)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            List<Long> filingPerIds =
                    entryEntity.stream().map(entry -> entry.getLong("filingper.id")).collect(Collectors.toList());
            QFilter filter = new QFilter("id", "not in", filingPerIds);
            // 生效状态、备案状态过滤
            filter.and(new QFilter("effstatus", "=", "1"));
            filter.and(new QFilter("filingstatus", "=", "A"));
            ListShowParameter filingShowParam = FIL_PERSON_LIST_FORM_SERVICE
                    .getFilingListShowParameter(new CloseCallBack(this, "close_addfiling"),
                            ResManager.loadKDString("未备案人员", "BatFilingsBoxPlugin_0",
                                    "sihc-soefam-formplugin", new Object[] {}),
                            filter);
            // The list closes with the action id close_addfiling, which closedCallBack handles.
            this.getView().showForm(filingShowParam);
        }
    }

    /**
     * 关闭回调
     *
     * @param closedCallBackEvent 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("close_addfiling".equals(actionId)) {
            // The return data is null when the list is closed without a selection, and then no
            // rows are added.
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (selectedRows != null) {
                // Primary keys are cast to Long to match the ids that entryAssignment filters on.
                List<Long> ids = selectedRows.stream()
                        .map(selectRow -> ((Long) selectRow.getPrimaryKeyValue()))
                        .collect(Collectors.toList());
                // 获取备案分录行数
                int entryRowCount = this.getModel().getEntryRowCount("entryentity");
                // 备案人员分录 赋值
                this.entryAssignment(ids, entryRowCount);
            }
        }
    }

    @Override
    public void beforeCheckAuthor(BeforeCheckAuthorEventArgs eventArgs) {
        super.beforeCheckAuthor(eventArgs);
        // 预校验按钮点击触发
        if ("sihc_precheck".equals(eventArgs.getOption().getOperateKey())) {
            // For the precheck operation, authorization is checked against the filings operation
            // of soefam_filpermanage for the filingper id of every entry row, not against this
            // dialog's own data.
            eventArgs.setOperationKey("filings");
            eventArgs.setEntityNumber("soefam_filpermanage");
            DynamicObjectCollection dynObjColl =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // 按分录中的备案人员校验权限
            eventArgs.setIds(dynObjColl.stream()
                    .map(dynObj -> dynObj.getLong("filingper.id"))
                    .toArray());
        }
    }

    @Override
    public void preAfterDoOperation(PreAfterDoOperationEventArgs preAfterDoOperationEventArgs) {
        super.preAfterDoOperation(preAfterDoOperationEventArgs);
        // Replaces the operation key on the event with confirm before the base class's
        // post-operation handling runs.
        preAfterDoOperationEventArgs.setOperationKey("confirm");
    }

    @Override
    public void doRemoveFailRow(OperationResult operationResult,
                                AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.doRemoveFailRow(operationResult, afterDoOperationEventArgs);
        DynamicObjectCollection dynamicObjectCollection =
                this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        // Successful ids become map keys, which gives fast lookup; a repeated id keeps its first
        // entry instead of throwing.
        Map<Object, Object> successIdMap = operationResult.getSuccessPkIds().stream().collect(
                Collectors.toMap(obj -> obj,
                        Function.identity(),
                        (v1, v2) -> v1));
        // Keeps only the rows whose person succeeded. For example, with rows for persons 1, 2 and
        // 3 and success ids [1, 3], the row for person 2 is removed.
        dynamicObjectCollection.removeIf(nextObj -> !successIdMap.containsKey(nextObj.getDynamicObject("filingper")
                .getLong("id")));
    }

    /**
     * 批量填充分录，判空
     *
     * @param beforeShowTipsEvent
     */
    @Override
    public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // With no row selected, a notice is shown and the tip is cancelled, so the batch action
        // does not proceed.
        if (selectRows.length == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CertificateInRegPlugin_2",
                            "sihc-soefam-formplugin", new Object[] {}));
            beforeShowTipsEvent.setCancel(true);
        }
    }

    @Override
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {

    }

    /**
     * 备案人员 分录 赋值
     */
    public void entryAssignment(List<Long> ids, int entryRows) {
        // 待备案人员
        // 查询条件
        QFilter qFilter = new QFilter("id", "in", ids);
        // Company, department, position, standard position and job names are read through the
        // empposorgrel reference, together with the cadre category from cadrefile.
        String selectProp = "id,employee,empposorgrel.company.name,empposorgrel.adminorg.name,"
                + "empposorgrel.position.name,empposorgrel.stdposition.name,empposorgrel.job.name,"
                + "cadrefile.cadrecategory.name";
        // 排序字段
        String orderBys = "iscadre desc,cadrefile.rulesortnum asc,cadrefile.usersortnum asc,"
                + "recpersontype asc,iregscopedate desc";
        // 查询
        DynamicObject[] dynObj = PERSON_MG_DOMAIN_SERVICE.query(selectProp, qFilter.toArray(), orderBys);
        // 分录填充
        this.getView().getModel().batchCreateNewEntryRow("entryentity", dynObj.length);
        // Maps each person record id to its employee id. Collectors.toMap without a merge function
        // throws IllegalStateException if an id repeats.
        Map<Long, Long> personMgMap = Arrays.stream(dynObj).collect(
                Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"),
                        dynamicObject -> dynamicObject.getLong("employee.id")));
        // 干部类别，调用接口赋值
        DynamicObject[] empCadres =
                HrpiQueryServiceHelper.getEmpCadreByEmployee(new ArrayList<>(personMgMap.values()));
        // 人员信息 干部任职信息 缓存 每次赋值前，重新赋值，防止上次数据干扰
        empCadreMap = Arrays.stream(empCadres).collect(Collectors.toMap(
                dynamicObject -> dynamicObject.getLong("employee.id"),
                dynamicObject -> dynamicObject.getString("cadretype.name"), (v1, v2) -> v1));
        // Example: with 3 rows already present and 2 records found, the new values go into rows 3
        // and 4.
        int num = entryRows;
        for (DynamicObject obj : dynObj) {
            // The whole queried record is stored as the filingper reference, and later hooks read
            // its id.
            this.getModel().setValue("filingper", obj, num);
            this.getModel().setValue("company", obj.getString("empposorgrel.company.name"), num);
            this.getModel().setValue("depemp", obj.getString("empposorgrel.adminorg.name"), num);
            this.getModel().setValue("position", obj.getString("empposorgrel.position.name"), num);
            this.getModel().setValue("stdposition", obj.getString("empposorgrel.stdposition.name"), num);
            this.getModel().setValue("job", obj.getString("empposorgrel.job.name"), num);
            String cadreCateGory = obj.getString("cadrefile.cadrecategory.name");
            // 如果待备案人员 的干部类别为空
            if (HRStringUtils.isEmpty(cadreCateGory)) {
                // 外系统获取接口赋值
                Long empId = personMgMap.get(obj.getLong("id"));
                cadreCateGory = empCadreMap.get(empId);
            }
            this.getModel().setValue("cadrecategory", cadreCateGory, num);
            num++;
        }
    }

}
