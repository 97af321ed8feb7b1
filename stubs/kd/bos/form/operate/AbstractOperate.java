// Stand-in for the host platform's AbstractOperate: an operation's key and type.
package kd.bos.form.operate;

public abstract class AbstractOperate {

    private final String operateKey;

    private final String type;

    protected AbstractOperate(String operateKey, String type) {
        this.operateKey = operateKey;
        this.type = type;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    private final kd.bos.dataentity.OperateOption option = new kd.bos.dataentity.OperateOption();

    public kd.bos.dataentity.OperateOption getOption() {
        return option;
    }
}
