// Stand-in for the host platform's print TextField.
package kd.bos.print.core.data.field;

public class TextField extends Field {

    public TextField() {
    }

    public TextField(Object value) {
        setValue(value);
    }
}
