// Stand-in for the host platform's ItemClickListener: hears a toolbar item before and when it is clicked.
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
