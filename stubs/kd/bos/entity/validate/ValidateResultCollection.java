// Stand-in for the host platform's ValidateResultCollection: the validators' messages of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidateResultCollection {

    private final List<IOperateInfo> allErrorInfo = new ArrayList<>();

    public List<IOperateInfo> getAllErrorInfo() {
        return allErrorInfo;
    }
}
