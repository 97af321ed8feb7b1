// Stand-in for the host platform's RowClickEventListener: hears the clicks on the rows of an entry.
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
