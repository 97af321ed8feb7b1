// Stand-in for the host platform's AbstractOperationServicePlugIn: server plug-ins of an entity's operations.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
