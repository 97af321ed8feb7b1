// Stand-in for the host platform's CustomEventArgs: an event the client sends to a form, by key.
package kd.bos.form.events;

import java.util.EventObject;

public class CustomEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String key;

    public CustomEventArgs(Object source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
