// Stand-in for the host platform's AbstractPrintPlugin: the print events a plug-in can hear.
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public class AbstractPrintPlugin {

    public void afterLoadData(AfterLoadDataEvent event) {
    }

    public void loadCustomData(CustomDataLoadEvent event) {
    }
}
