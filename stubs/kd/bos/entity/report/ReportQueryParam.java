// Stand-in for the host platform's ReportQueryParam: what a report's query runs with.
package kd.bos.entity.report;

public class ReportQueryParam {

    private FilterInfo filter;

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }
}
