// Stand-in for the host platform's FilterItemInfo: one field of a report's filter panel and its value.
package kd.bos.entity.report;

public class FilterItemInfo {

    private final String propName;

    private final Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public String getString() {
        return value == null ? null : String.valueOf(value);
    }
}
