// Stand-in for the host platform's report view: a form with a filter panel and the rows its query gave.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.host.FormMeta;
import kd.bos.mvc.form.FormView;

public class ReportView extends FormView {

    private final List<Map<String, Object>> rows = new ArrayList<>();

    public ReportView(FormShowParameter parameter, FormMeta meta, FormView parentView) {
        super(parameter, meta, parentView);
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
