// Stand-in for the host platform's Tab: a tab container whose page selection plug-ins hear.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public Tab(String key, IFormView view) {
        super(key, view);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public List<TabSelectListener> getTabSelectListeners() {
        return tabSelectListeners;
    }
}
