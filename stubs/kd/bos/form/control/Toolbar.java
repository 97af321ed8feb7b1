// Stand-in for the host platform's Toolbar: a bar of items whose clicks its item click listeners hear.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public Toolbar(String key, IFormView view) {
        super(key, view);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }
}
