// Stand-in for the host platform's EWFormulaHandler: the schedule's formula, evaluated with Apache Commons JEXL.
package kd.bos.service.earlywarn.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.service.earlywarn.var.IVariableMode;
import kd.bos.service.earlywarn.var.SourceFieldVariable;

public class EWFormulaHandler {

    private static final JexlEngine ENGINE = new JexlBuilder().create();

    private final BillEntityType entityType;

    private final String formula;

    private final JexlScript script;

    /** The formula is the schedule's, an expression whose variables are field paths (person.name). */
    public EWFormulaHandler(EarlyWarnContext context, BillEntityType entityType) {
        this.entityType = entityType;
        this.formula = context.getWarnSchedule().getFormula();
        this.script = StringUtils.isBlank(formula) ? null : ENGINE.createScript(formula);
    }

    public String getFormula() {
        return formula;
    }

    public List<IVariableMode> getVars() {
        List<IVariableMode> vars = new ArrayList<>();
        if (script != null) {
            script.getVariables().forEach(path -> vars.add(new SourceFieldVariable(String.join(".", path))));
        }
        return vars;
    }

    /** The formula's value on the row; a variable that is no field of the entity is an error. */
    public Object getValue(Map<String, DynamicProperty> fieldProps, DynamicObject row) {
        MapContext values = new MapContext();
        for (IVariableMode var : getVars()) {
            String path = ((SourceFieldVariable) var).getFullPropName();
            if (entityType.findProperty(path.split("\\.")[0]) == null || !fieldProps.containsKey(path)) {
                throw new IllegalArgumentException(entityType.getName() + " has no field " + path);
            }
            values.set(path, row.get(path));
        }
        return script.execute(values);
    }
}
