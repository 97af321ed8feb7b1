// Stand-in for the host platform's Tab: a tab container, its active page and its select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {

    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    private String currentTab;

    public Tab(String key, IFormView view) {
        super(key, view);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public List<TabSelectListener> getTabSelectListeners() {
        return tabSelectListeners;
    }

    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }

    /** Until a page is chosen, the page that the form's design shows first (its metadata's tabs) is current. */
    public String getCurrentTab() {
        return currentTab != null || !(getView() instanceof kd.bos.mvc.form.FormView) ? currentTab
                : ((kd.bos.mvc.form.FormView) getView()).getMeta().section("tabs").getString(getKey());
    }
}
