// Stand-in for the host platform's Button: a button, with the listeners of its tips popup.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.TipsListener;

public class Button extends Control {

    private final List<TipsListener> tipsListeners = new ArrayList<>();

    public Button(String key, IFormView view) {
        super(key, view);
    }

    public void addTipsListener(TipsListener listener) {
        tipsListeners.add(listener);
    }

    public List<TipsListener> getTipsListeners() {
        return tipsListeners;
    }
}
