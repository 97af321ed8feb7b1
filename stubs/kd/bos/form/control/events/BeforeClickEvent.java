// Stand-in for the host platform's BeforeClickEvent: a click about to reach its listeners, which a listener may cancel.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeClickEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
