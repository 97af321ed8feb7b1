// Stand-in for the host platform's OperateInfo.
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {

    private final Object pkValue;

    private String message;

    public OperateInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
