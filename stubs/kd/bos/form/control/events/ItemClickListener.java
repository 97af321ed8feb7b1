// Stand-in for the host platform's ItemClickListener: hears a toolbar item being clicked.
package kd.bos.form.control.events;

public interface ItemClickListener {

    void itemClick(ItemClickEvent evt);

    default void beforeItemClick(BeforeItemClickEvent evt) {
    }
}
