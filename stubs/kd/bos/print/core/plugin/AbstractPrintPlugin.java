// Stand-in for the host platform's AbstractPrintPlugin: the print events a plug-in can hear.
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.ExpFileEvent;

public class AbstractPrintPlugin {

    public void beforeExpFile(ExpFileEvent evt) {
    }

    public void afterLoadData(AfterLoadDataEvent event) {
    }

    public void loadCustomData(CustomDataLoadEvent event) {
    }
}
