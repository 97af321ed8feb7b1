package kd.sihc.soefam.formplugin.web.faapplication;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.enums.ForAffProcessStatusEnum;

/**
 * The termination dialog of an application: its confirm terminates the bill's process, and the dialog closes. The
 * bill is the one the form passes as "id", else the row selected in the list that opened the dialog.
 */
public class TerFAProcessPlugin extends AbstractFormPlugin {

    /**
     * This is fetched once, at class load. ServiceFactory hands back the shared instance.
     */
    private static final FaApplyQueryService FA_APPLY_QUERY_SERVICE = ServiceFactory.getService(FaApplyQueryService.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only confirm terminates. Other operations of the dialog do nothing here.
        if (!"confirm".equals(afterDoOperationEventArgs.getOperateKey())) {
            return;
        }
        Object id = this.getView().getFormShowParameter().getCustomParam("id");
        if (id == null) {
            // Without an id parameter, the parent view must be a list with a row selected. Any
            // other parent fails the cast.
            id = ((ListView) this.getView().getParentView()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
        }
        DynamicObject faBill = FA_APPLY_QUERY_SERVICE.getFaBillById(DynamicObject.toLong(id));
        // Terminated is one of the two statuses that end an application's progress.
        faBill.set("processstatus", ForAffProcessStatusEnum.STATUS_TERM.getKey());
        SaveServiceHelper.save(new DynamicObject[]{faBill});
    }
}
