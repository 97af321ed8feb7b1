// Stand-in for the host platform's IOperateInfo: one error or validation message of an operation.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();

    Object getPkValue();
}
