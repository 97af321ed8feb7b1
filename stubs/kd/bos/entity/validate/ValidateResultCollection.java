// Stand-in for the host platform's ValidateResultCollection: the validators' results of an operation.
package kd.bos.entity.validate;

public class ValidateResultCollection {
}
