// Stand-in for the host platform's AbstractColumnDesc: a list column and the field it shows.
package kd.bos.entity.list.column;

public abstract class AbstractColumnDesc {

    private final String fieldKey;

    protected AbstractColumnDesc(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
