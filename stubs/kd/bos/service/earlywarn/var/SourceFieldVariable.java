// Stand-in for the host platform's SourceFieldVariable: a formula variable that is a field path of the data source.
package kd.bos.service.earlywarn.var;

public class SourceFieldVariable implements IVariableMode {

    private final String fullPropName;

    public SourceFieldVariable(String fullPropName) {
        this.fullPropName = fullPropName;
    }

    public String getFullPropName() {
        return fullPropName;
    }
}
