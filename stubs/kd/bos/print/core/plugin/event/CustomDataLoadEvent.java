// Stand-in for the host platform's CustomDataLoadEvent: a custom print data source, whose rows the plug-in adds.
package kd.bos.print.core.plugin.event;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.PrtDataSource;

public class CustomDataLoadEvent {

    private final PrtDataSource dataSource;

    private final List<DataRowSet> customDataRows = new ArrayList<>();

    public CustomDataLoadEvent(PrtDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public PrtDataSource getDataSource() {
        return dataSource;
    }

    public List<DataRowSet> getCustomDataRows() {
        return customDataRows;
    }
}
