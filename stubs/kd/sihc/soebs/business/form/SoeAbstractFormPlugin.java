// Stand-in for the base-service app's SoeAbstractFormPlugin: the sihc_precheck flow of its boxes.
package kd.sihc.soebs.business.form;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sihc.soebs.business.form.events.BeforeCheckAuthorEventArgs;
import kd.sihc.soebs.business.form.events.PreAfterDoOperationEventArgs;

/**
 * After sihc_precheck: the subclass names the entity, operation and ids in beforeCheckAuthor; each id is
 * checked for that operation's right, the result goes through updateOperationResult and doRemoveFailRow,
 * its errors are shown, and when any id passed, the operation named in preAfterDoOperation runs.
 */
public class SoeAbstractFormPlugin extends AbstractFormPlugin {

    public static final String PRECHECK = "sihc_precheck";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (!PRECHECK.equals(args.getOperateKey()) || !args.getOperationResult().isSuccess()) {
            return;
        }
        BeforeCheckAuthorEventArgs check = new BeforeCheckAuthorEventArgs((AbstractOperate) args.getSource());
        beforeCheckAuthor(check);
        OperationResult result = new OperationResult();
        result.setBillCount(check.getIds().length);
        for (Object id : check.getIds()) {
            if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), check.getEntityNumber(), check.getOperationKey())) {
                result.getSuccessPkIds().add(id);
            } else {
                result.getAllErrorOrValidateInfo().add(new OperateInfo(id, ResManager.loadKDString("无“%s”操作的权限。",
                        "SoeAbstractFormPlugin_0", "sihc-soebs-business", check.getOperationKey())));
            }
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        updateOperationResult(result, check.getOperationKey());
        doRemoveFailRow(result, args);
        result.getAllErrorOrValidateInfo().forEach(info -> getView().showErrorNotification(info.getMessage()));
        PreAfterDoOperationEventArgs next = new PreAfterDoOperationEventArgs();
        preAfterDoOperation(next);
        if (!result.getSuccessPkIds().isEmpty() && next.getOperationKey() != null) {
            getView().invokeOperation(next.getOperationKey());
        }
    }

    public void beforeCheckAuthor(BeforeCheckAuthorEventArgs eventArgs) {
    }

    public void updateOperationResult(OperationResult operationResult, String operationKey) {
    }

    public void doRemoveFailRow(OperationResult operationResult, AfterDoOperationEventArgs afterDoOperationEventArgs) {
    }

    public void preAfterDoOperation(PreAfterDoOperationEventArgs preAfterDoOperationEventArgs) {
    }
}
