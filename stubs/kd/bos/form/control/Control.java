// Stand-in for the host platform's Control: a control of a form, known by its key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

/**
 * This stub only stores its listeners; the platform calls them on clicks of the control.
 */
public class Control {

    private final String key;

    private final IFormView view;

    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }
}
