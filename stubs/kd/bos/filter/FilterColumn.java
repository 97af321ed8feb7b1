// Stand-in for the host platform's FilterColumn: a filter field of a list, its default value and the entity its F7 picks from.
package kd.bos.filter;

public class FilterColumn {

    private final String fieldName;

    private final String refEntityId;

    private Object defaultValue;

    public FilterColumn(String fieldName, String refEntityId, Object defaultValue) {
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
        this.defaultValue = defaultValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    private Object[] defaultValues;

    /** The values of a multi-select filter that the list opens with; a row passes holding any of them. */
    public Object[] getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Object... defaultValues) {
        this.defaultValues = defaultValues;
    }
}
