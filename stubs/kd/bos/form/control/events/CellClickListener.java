// Stand-in for the host platform's CellClickListener.
package kd.bos.form.control.events;

public interface CellClickListener {

    void cellClick(CellClickEvent evt);

    void cellDoubleClick(CellClickEvent evt);
}
