/*
 * Runs a dialog that collects employees to be filed, one entry row each, and returns them to the
 * page that opened it. Employee ids arrive either as the custom parameter id when the form opens,
 * or from an employee list opened by addentry. Both paths feed entryAssignment, which appends rows
 * and fills in the person, a managing unit when only one is usable, and a cadre category. Before
 * sihc_precheck runs, each row's managing unit is checked against the currently usable units;
 * after it, the rows are packed into a map, returned to the parent, and the dialog closes.
 */
package kd.sihc.soefam.formplugin.web.filingsperson;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.message.apiconsumer.helper.CadreInfoConsumerHelper;
import kd.sihc.soefam.business.application.external.hrmp.HrpiQueryServiceHelper;
import kd.sihc.soefam.business.application.service.manageorg.ManageOrgApplicationService;
import kd.sihc.soefam.business.formservice.FilPersonListFormService;
import kd.sihc.soefam.business.queryservice.FilPersonQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.filingsperson.FilPersonListConstants;

public class AddFilPersonPlugin extends AbstractFormPlugin implements FilPersonListConstants {

    /**
     * These services are resolved once when the class loads and are shared by every form instance.
     */
    private static final FilPersonQueryService FIL_PERSON_QUERY_SERVICE = ServiceFactory.getService(FilPersonQueryService.class);
    private static final FilPersonListFormService FIL_PERSON_LIST_FORM_SERVICE = ServiceFactory.getService(FilPersonListFormService.class);
    private static final ManageOrgApplicationService MANAGE_ORG_APPLICATION_SERVICE = ServiceFactory.getService(ManageOrgApplicationService.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Listens for item clicks on the sihc_precheck control.
        addItemClickListeners("sihc_precheck");
    }

    /**
     * 赋值列表所点击的人员信息到前置校验单据的分录里
     * @param evt 绑定数据事件
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // When this parameter is absent, no rows are prefilled.
        Object customParam = getView().getFormShowParameter().getCustomParam("id");
        if (customParam != null) {
            List<Long>employeeIds=(List<Long>) customParam;
            // 给分录行赋值信息
            int entryRowCount = getModel().getEntryRowCount("entryentity");
            // Passing the current row count makes the new rows start after any rows already
            // present.
            entryAssignment(employeeIds, entryRowCount);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("deleteentry".equals(operateKey)) {
            // deleteentry is cancelled whenever the form service's row check returns true.
            boolean checkEntityRow = FIL_PERSON_LIST_FORM_SERVICE.checkEntityRow(this.getView(), "entryentity");
            if (checkEntityRow) {
                args.setCancel(true);
            }
        } else if ("sihc_precheck".equals(operateKey)) {
            // 校验分录所选的外事管理单位是否仍可用
            DynamicObjectCollection dynObjColl = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // Usable unit ids are fetched with the same arguments that entryAssignment uses, so a
            // unit filled in there passes this check unless the set of usable units has changed
            // since.
            List<Long> manageOrgInfos = MANAGE_ORG_APPLICATION_SERVICE.getUsableManageOrgInfo("1", "soefam_filperlist");
            StringBuilder message=new StringBuilder();
            boolean flag=false;
            for (DynamicObject dynObj : dynObjColl) {
                // Each row whose unit id is not among the usable ids adds its person's name and a
                // separator to the message.
                if (!manageOrgInfos.contains(dynObj.getLong("manageorg.id"))){
                    message.append(dynObj.getDynamicObject("workexpierence").getString("person.name")).append("，");
                    flag=true;
                }
            }
            if (flag) {
                // Drops the trailing separator; for example, names A and B give "A，B" followed by
                // the warning. The operation is cancelled, so the dialog stays open for
                // correction.
                message.deleteCharAt(message.length()-1);
                message.append(ResManager.loadKDString("所选“外事管理单位”已不可用，请修改。", "AddFilPersonPlugin_0", "sihc-soefam-formplugin", new Object[0]));
                getView().showErrorNotification(message.toString());
                args.setCancel(true);
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The entry collection is read once and used by both branches below.
        DynamicObjectCollection entryEntity = this.getView().getModel().getDataEntity().getDynamicObjectCollection("entryentity");


        if ("sihc_precheck".equals(operateKey)) {
            // 前置校验后，返回数据给父页面
            Map<Long, Map<Long, Long>> empIdAndType = new HashMap<>(16);
            for (DynamicObject entry : entryEntity) {
                Map<Long, Long> dataMap = new HashMap<>(1);
                dataMap.put(entry.getLong("modrecpersontype.masterid"), entry.getLong("manageorg.id"));
                empIdAndType.put(entry.getLong("workexpierence.employee.id"), dataMap);
            }
            // 回传给父页面数据(员工id、维护人员类别、外事管理单位)
            this.getView().returnDataToParent(empIdAndType);
            // 关闭页面
            this.getView().close();
        } else if ("addentry".equals(operateKey)) {
            // 新增分录从员工的列表选择备案人员
            ListShowParameter listShowParameter = FIL_PERSON_LIST_FORM_SERVICE
                    .getEmployeeShowParam(new CloseCallBack(this, "close_addper"));
            List<Long> personIds = entryEntity.stream()
                    .map(entry -> entry.getLong("workexpierence.person.id"))
                    .collect(Collectors.toList());
            // Persons already in the grid are excluded from the picker by filtering person.id, so
            // the same person is not picked twice.
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("person.id", "not in", personIds));
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * 回调事件--员工列表选择备案人员
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("close_addper".equals(actionId)) {
            ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            // A null return adds nothing.
            if (null != listSelectedRowCollection) {
                List<Long> employeeIds = listSelectedRowCollection.stream().map(selectRow -> (Long) selectRow.getPrimaryKeyValue()).collect(Collectors.toList());
                // 新增行
                int originEntryRowCount = this.getModel().getEntryRowCount("entryentity");
                this.entryAssignment(employeeIds, originEntryRowCount);
            }
        }
    }

    /**
     * 给分录行赋值方法抽取
     */
    public void entryAssignment(List<Long> employeeIds, int entryRows) {
        // Person records for all requested ids are fetched in one call; entryRows is the index at
        // which filling starts.
        DynamicObject[] empPersonInfo = FIL_PERSON_QUERY_SERVICE.getEmpPersonInfo(employeeIds);
        HashMap<Long, DynamicObject> empIdMatchEmpInfoMap = new HashMap<>(empPersonInfo.length);

        // 此处map存值，匹配下面新增的行
        for (DynamicObject dynamicObject : empPersonInfo) {
            // Keyed by employee id; if two records share an employee, the later one replaces the
            // earlier one.
            empIdMatchEmpInfoMap.put(dynamicObject.getLong("employee.id"), dynamicObject);
        }

        // 获取员工id，查找是否有任职信息，有就带上干部大类信息
        DynamicObject[] cadreInfos = CadreInfoConsumerHelper.getCadreByEmployeeIdsEffect(employeeIds);
        // The merge function keeps the first category for a duplicated employee, which avoids
        // toMap's IllegalStateException on duplicate keys.
        Map<Long, String> cadreInfoMap = Arrays.stream(cadreInfos).collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("employee.id"),
                dynamicObject -> dynamicObject.getString("cadrecategory.name"), (v1, v2) -> v1));

        // 新增行
        this.getView().getModel().batchCreateNewEntryRow("entryentity", empIdMatchEmpInfoMap.size());

        // 查询可用外事管理单位，只有一个直接带出
        List<Long> manageOrgInfos = MANAGE_ORG_APPLICATION_SERVICE.getUsableManageOrgInfo("1",
                "soefam_filperlist");

        // 若干部大类无值则带入任免信息
        DynamicObject[] empCadres = HrpiQueryServiceHelper.getEmpCadreByEmployee(employeeIds);
        // Cadre types from the employee cadre data are collected the same way and are used only as
        // a fallback.
        Map<Long, String> empCadreMap = Arrays.stream(empCadres).collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("employee.id"),
                dynamicObject -> dynamicObject.getString("cadretype.name"), (v1, v2) -> v1));

        // 给分录行赋值
        int num = entryRows;
        // Iterates over the requested ids that matched a person, one new row each.
        for (Object employeeId : employeeIds.stream().filter(empIdMatchEmpInfoMap::containsKey).collect(Collectors.toList())) {
            // Rows are filled in employeeIds order, skipping ids without a person record. For
            // example, ids [7,8,9] with no person for 8 put 7 at index entryRows and 9 at
            // entryRows+1.
            this.getView().getModel().setValue("workexpierence", empIdMatchEmpInfoMap.get(employeeId), num);
            // The managing unit is prefilled only when exactly one usable unit exists; otherwise
            // the user chooses one, and sihc_precheck validates it.
            if (manageOrgInfos.size() == 1) {
                this.getView().getModel().setValue("manageorg", manageOrgInfos.get(0), num);
            }

            // 干部大类
            String cadreCateGory = cadreInfoMap.get(employeeId);
            // 干部大类为空就取任免信息
            if (HRStringUtils.isEmpty(cadreCateGory)) {
                // employeeId is typed as Object here, so it is converted to Long through its
                // string form for this lookup.
                cadreCateGory = empCadreMap.get(Long.parseLong(employeeId.toString()));
            }
            // When neither source has a category, null is written to the row.
            this.getModel().setValue("cadrecategory", cadreCateGory, num);
            // The index advances only for rows that were actually filled.
            num++;
        }

    }
}
