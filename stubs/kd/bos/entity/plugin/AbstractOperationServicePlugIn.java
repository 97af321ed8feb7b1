// Stand-in for the host platform's AbstractOperationServicePlugIn: server plug-ins of an entity's operations.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    private kd.bos.dataentity.OperateOption option = new kd.bos.dataentity.OperateOption();

    /** The option the operation runs with; variables set here reach the form that invoked it. */
    public kd.bos.dataentity.OperateOption getOption() {
        return option;
    }

    public void setOption(kd.bos.dataentity.OperateOption option) {
        this.option = option;
    }
}
