// Stand-in for the host platform's BeforeItemClickEvent: a toolbar item is about to act; a cancel stops it.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends ItemClickEvent {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source, itemKey);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
