// Stand-in for the host platform's AbstractReportListDataPlugin: gives a report the rows of its query.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
