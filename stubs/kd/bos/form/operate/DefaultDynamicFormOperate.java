// Stand-in for the host platform's DefaultDynamicFormOperate: an operation of a dynamic form, with its option.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class DefaultDynamicFormOperate extends FormOperate {

    private final OperateOption option = new OperateOption();

    public DefaultDynamicFormOperate(String operateKey, String type) {
        super(operateKey, type);
    }

    public OperateOption getOption() {
        return option;
    }
}
