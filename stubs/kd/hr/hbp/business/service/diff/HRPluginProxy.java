// Stand-in for the HR platform's HRPluginProxy: with no extension registered, a call runs on the default plug-in.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private final T defaultPlugin;

    public HRPluginProxy(T defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    /** The results of the call on each plug-in that replaces the default, here the default alone. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        results.add(call.apply(defaultPlugin));
        return results;
    }
}
