package kd.sihc.soefam.opplugin.faapplication;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;

/**
 * The submit of an application (every type, on every form): the bill's process status becomes 申请审批中.
 */
public class FAApplicationOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only submit sets the status; any other operation key leaves the bills untouched.
        if (!"submit".equals(e.getOperationKey())) {
            return;
        }
        for (DynamicObject bill : e.getDataEntities()) {
            // Set on every entity of the batch, whatever status it had before.
            bill.set("processstatus", FaApplyQueryService.PROCESS_IN_APPROVAL);
        }
    }
}
