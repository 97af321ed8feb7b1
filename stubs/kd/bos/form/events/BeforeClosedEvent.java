// Stand-in for the host platform's BeforeClosedEvent: fired before a form closes; a cancel keeps it open.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    private boolean skipNoField;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isSkipNoField() {
        return skipNoField;
    }

    public void setSkipNoField(boolean skipNoField) {
        this.skipNoField = skipNoField;
    }
}
