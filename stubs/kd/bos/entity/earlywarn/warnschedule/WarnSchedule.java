// Stand-in for the host platform's WarnSchedule: an early-warning schedule as a user configures it.
package kd.bos.entity.earlywarn.warnschedule;

import kd.bos.entity.filter.FilterCondition;

public class WarnSchedule {

    private final String dataSourceEntity;

    private FilterCondition filterCondition;

    private String formula;

    private final WarnMessageConfig messageConfig = new WarnMessageConfig();

    /** The schedule warns on the objects of this entity; its metadata names the early-warning plug-ins. */
    public WarnSchedule(String dataSourceEntity) {
        this.dataSourceEntity = dataSourceEntity;
    }

    public String getDataSourceEntity() {
        return dataSourceEntity;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    /** The condition each object must meet, as an expression on its fields (blank: none). */
    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public WarnMessageConfig getMessageConfig() {
        return messageConfig;
    }
}
