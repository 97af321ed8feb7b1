// Stand-in for the host platform's IVariableMode: a variable of an early-warning formula.
package kd.bos.service.earlywarn.var;

public interface IVariableMode {
}
