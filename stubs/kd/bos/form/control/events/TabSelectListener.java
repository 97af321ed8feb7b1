// Stand-in for the host platform's TabSelectListener: hears a tab page being selected.
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent tabSelectEvent);
}
