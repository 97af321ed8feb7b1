// Stand-in for the host platform's FormOperate: an operation invoked on a form.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, String type) {
        super(operateKey, type);
    }

    private final kd.bos.dataentity.OperateOption option = new kd.bos.dataentity.OperateOption();

    public kd.bos.dataentity.OperateOption getOption() {
        return option;
    }
}
