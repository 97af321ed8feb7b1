/*
 * Serves the self-service list of these application bills. The list filter is built by a shared
 * FAApplicationService handler. Before the "new" operation, the plugin looks up the current user's
 * person through the HRMP external service. It cancels the operation when that lookup reports
 * failure or when the person already has an in-progress bill, so no second application can be
 * started.
 */
package kd.sihc.soefam.formplugin.web.notgacapply;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.business.formservice.faapplication.FAApplicationService;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * 不出国（境）申请自助端列表插件
 */
public class NotGACApplySelfListPlugin extends HRDynamicListBasePlugin {

    /**
     * Shared by all list instances; used only for the same-applicant check.
     */
    private static final FaApplyQueryService FA_APPLY_QUERY_SERVICE = ServiceFactory.getService(FaApplyQueryService.class);

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        FAApplicationService.selfSetFilterHandle(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Only the "new" operation is checked; every other operation passes through unchanged.
        if ("new".equals(operateKey)) {
            Map<String, Object> personModel = HrmpExternalService.getPersonModelId();
            // The map's "success" flag is cast straight to boolean, so the service is expected to
            // always set it.
            boolean isSuccess = (boolean) personModel.get("success");
            if (!isSuccess) {
                this.getView().showErrorNotification(ResManager.loadKDString("获取人员信息异常，请联系管理员。", "NotGACApplySelfListPlugin_0", "sihc-soefam-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                @SuppressWarnings("unchecked")
                Map<String, Long> data = (Map<String, Long>) personModel.get("data");
                // The person id is read from the "person" key of the returned "data" map.
                Long personId = data.get("person");
                // Apply type "A" is used, with a null bill id because no bill exists yet.
                DynamicObject sameApplicantBill = FA_APPLY_QUERY_SERVICE.isExistSameApplicant(personId, "A", null);
                if (sameApplicantBill != null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您当前已有进行中的不出国（境）申请单“%s”，不能再次发起申请。", "NotGACApplySelfListPlugin_1", "sihc-soefam-formplugin", new Object[]{sameApplicantBill.getString("billno")}));
                    // Cancelling stops the new form from opening, so the user sees only the
                    // notice.
                    args.setCancel(true);
                }
            }
        }
    }
}
