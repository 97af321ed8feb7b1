// Stand-in for the host platform's AbstractReportFormPlugin: the report form events a plug-in can hear.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractReportFormPlugin extends AbstractFormPlugin implements ItemClickListener {

    /** False stops the query. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    /** Plug-ins add the name of the file that the report's rows are exported to. */
    public void setExcelName(List<String> names) {
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
    }
}
