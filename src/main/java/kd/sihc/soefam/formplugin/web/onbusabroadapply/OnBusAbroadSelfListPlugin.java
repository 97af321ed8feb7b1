/*
 * Restricts the self-service list of on-business-abroad applications and guards the "new"
 * operation. It drops two columns from the common filter panel and hands the list filter to
 * FAApplicationService.onBusSelfSetFilterHandle. Before a new bill opens, it resolves the current
 * person through HrmpExternalService and looks for applications of theirs that are already in
 * progress. A failed lookup or any application found cancels the operation with an error
 * notification.
 */
package kd.sihc.soefam.formplugin.web.onbusabroadapply;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.business.formservice.faapplication.FAApplicationService;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

public class OnBusAbroadSelfListPlugin extends HRDynamicListBasePlugin {

    private static final FaApplyQueryService FA_APPLY_QUERY_SERVICE = ServiceFactory.getService(FaApplyQueryService.class);


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Columns are matched by field name, so every other common filter column stays as the base
        // class built it.
        args.getCommonFilterColumns().removeIf(next -> "org.id".equals(next.getFieldName()) || "oorg.name".equals(next.getFieldName()));
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        FAApplicationService.onBusSelfSetFilterHandle(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        if ("new".equals(operateKey)) {
            Map<String, Object> personModel = HrmpExternalService.getPersonModelId();
            // "success" says whether the person lookup worked; when it is false, the else branch
            // cancels "new" so no bill starts without a known person.
            boolean isSuccess = (boolean) personModel.get("success");
            if (isSuccess) {
                Map<String, Long> data = (Map<String, Long>) personModel.get("data");
                Long personId = data.get("person");
                // Asks for the person's existing applications with the argument "C" and a null
                // third argument; only the first hit's billno appears in the message, even when
                // several are returned.
                DynamicObject[] dynamicObjects = FA_APPLY_QUERY_SERVICE.getExistOnBusAbrApplicant(personId, "C", null);
                if (dynamicObjects != null && dynamicObjects.length > 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您当前已有进行中的因公出国（境）申请单“%s”，不能再次发起申请。", "OnBusAbroadSelfListPlugin_1", "sihc-soefam-formplugin", new Object[]{dynamicObjects[0].getString("billno")}));
                    // Cancelling here keeps the new bill form from opening while an earlier
                    // application is still running.
                    args.setCancel(true);
                }
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("获取人员信息异常，请联系管理员。", "OnBusAbroadSelfListPlugin_0", "sihc-soefam-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }
}
