/*
 * Hooks the enable and disable operations of the management-department range list. Before enable
 * it tags the operation as coming from the list. After an operation it reads the rows selected in
 * billlistap and, by operation key, either dispatches rule tasks for the enabled ranges or has the
 * application service update filing-person management for the disabled ranges' departments.
 */
package kd.sihc.soefam.formplugin.web.manageorg;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sihc.soefam.business.application.service.manageorg.ManageOrgApplicationService;
import kd.sihc.soefam.business.queryservice.ManageOrgRangeQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.business.task.FilPerRuleTask;

/**
 * @desc : 管理部门范围列表插件，启用后派发规则任务，停用后更新管理部门
 **/
public class ManageOrgRangeListPlugin extends HRDataBaseEdit {

    private static final FilPerRuleTask FIL_PER_RULE_TASK = ServiceFactory.getService(
        FilPerRuleTask.class);

    private static final ManageOrgApplicationService MANAGE_ORG_APPLICATION_SERVICE = ServiceFactory.getService(
        ManageOrgApplicationService.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if ("enable".equals(operate.getOperateKey())) {
            FormOperate formOperate = (FormOperate) args.getSource();
            // Only for the enable key is the request_source option variable set to list before the
            // operation runs.
            formOperate.getOption().setVariableValue("request_source", "list");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult result = args.getOperationResult();
        // hasSuccess stays false when there is no result or no success id list, so rule tasks are
        // dispatched only when at least one record succeeded.
        boolean hasSuccess = false;
        if (result != null) {
            List<Object> pkIds = result.getSuccessPkIds();
            if (pkIds != null) {
                hasSuccess = pkIds.size() > 0;
            }
        }
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // The filter uses every selected row's primary key, not only the ids reported as
        // successful, and each key is cast to Long.
        List<Long> list = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        QFilter filter = new QFilter("id", "in", list);
        if (HRStringUtils.equals(operateKey, "enable") && hasSuccess) {
            // Only selected ranges with controlclass "1" are passed on; with three selected rows
            // of which one has controlclass "1", idList holds that one id.
            filter.and(new QFilter("controlclass", "=", "1"));
            DynamicObject[] manOrgRangeList = ManageOrgRangeQueryService.getManOrgRangeByFilter(filter);
            List<Long> idList = Arrays.stream(manOrgRangeList).map(org -> org.getLong("id")).collect(Collectors.toList());
            FIL_PER_RULE_TASK.dispatchRuleTask("0", idList, null, this.getView());
        } else if (HRStringUtils.equals(operateKey, "disable")) {
            DynamicObject[] manOrgRangeList = ManageOrgRangeQueryService.getManOrgRangeByFilter(filter);
            List<Long> idList = Arrays.stream(manOrgRangeList).map(org -> org.getLong("manageorg.id")).collect(Collectors.toList());
            MANAGE_ORG_APPLICATION_SERVICE.updateFilPerManage(idList);
        }
    }

}
