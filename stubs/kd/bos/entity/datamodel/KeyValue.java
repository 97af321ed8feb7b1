// Stand-in for the host platform's KeyValue: a key and its value, such as a field and its caption.
package kd.bos.entity.datamodel;

public class KeyValue {

    public String key;

    public Object value;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
