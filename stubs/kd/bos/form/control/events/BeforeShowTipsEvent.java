// Stand-in for the host platform's BeforeShowTipsEvent: a cancel keeps the tips popup closed.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeShowTipsEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeShowTipsEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
