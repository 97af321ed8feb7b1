// Stand-in for the host platform's print Field: a value printed; its text is the value's.
package kd.bos.print.core.data.field;

public class Field {

    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value.toString();
    }
}
