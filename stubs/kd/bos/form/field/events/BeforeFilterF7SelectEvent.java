// Stand-in for the host platform's BeforeFilterF7SelectEvent: the entity a filter field's F7 will list.
package kd.bos.form.field.events;

public class BeforeFilterF7SelectEvent {

    private final String fieldName;

    private String refEntityId;

    public BeforeFilterF7SelectEvent(String fieldName, String refEntityId) {
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public void setRefEntityId(String refEntityId) {
        this.refEntityId = refEntityId;
    }

    private final java.util.Map<String, Object> customParams = new java.util.HashMap<>();

    private final java.util.List<kd.bos.orm.query.QFilter> customQFilters = new java.util.ArrayList<>();

    public java.util.Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void addCustomQFilter(kd.bos.orm.query.QFilter filter) {
        customQFilters.add(filter);
    }

    public java.util.List<kd.bos.orm.query.QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
