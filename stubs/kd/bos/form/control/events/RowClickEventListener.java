// Stand-in for the host platform's RowClickEventListener: a listener of entry row clicks.
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
