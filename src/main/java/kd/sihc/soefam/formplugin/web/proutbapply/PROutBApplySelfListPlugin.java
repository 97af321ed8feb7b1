/*
 * List plugin for the self-service overseas-travel applications. The list filter is delegated to
 * FAApplicationService. The "new" operation is allowed only when the current user's person can be
 * resolved and that person has no in-progress type "B" application.
 */
package kd.sihc.soefam.formplugin.web.proutbapply;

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
 * @description soe因私出国境管理-出国（境）申请 列表插件
 */
public class PROutBApplySelfListPlugin extends HRDynamicListBasePlugin {

    /**
     * 业务层-出国（境）申请业务实现类
     */
    private static final FaApplyQueryService FA_APPLY_QUERY_SERVICE = ServiceFactory.getService(FaApplyQueryService.class);

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        FAApplicationService.selfSetFilterHandle(evt);
    }

    /**
     * 表单操作执行前
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //获取执行前的操作对象
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Only "new" is checked; all other operations pass through after the base handling.
        if ("new".equals(operateKey)) {
            // 获取当前人员信息, 判断人员是否存在
            Map<String, Object> personModel = HrmpExternalService.getPersonModelId();
            // The external call reports failure through its "success" flag rather than an
            // exception, and on failure creation is cancelled with a message to contact the
            // administrator.
            boolean isSuccess = (boolean) personModel.get("success");
            if (!isSuccess) {
                this.getView().showErrorNotification(ResManager.loadKDString("获取人员信息异常，请联系管理员。","NotGACApplySelfListPlugin_0", "sihc-soefam-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                Map<String, Long> data = (Map<String, Long>) personModel.get("data");
                Long personId = data.get("person");
                // 判断当前登入人是否已有进行中的申请单
                DynamicObject sameApplicantBill = FA_APPLY_QUERY_SERVICE.isExistSameApplicant(personId, "B", null);
                if (sameApplicantBill != null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您当前已有进行中的因私出国（境）申请单“%s”，不能再次发起申请。", "PROutBApplySelfListPlugin_0", "sihc-soefam-formplugin", new Object[]{sameApplicantBill.getString("billno")}));
                    args.setCancel(true);
                }
            }
        }
    }
}
