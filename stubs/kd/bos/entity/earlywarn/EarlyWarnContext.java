// Stand-in for the host platform's EarlyWarnContext: the schedule being run and the data its data source gave.
package kd.bos.entity.earlywarn;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;

public class EarlyWarnContext {

    private final WarnSchedule warnSchedule;

    private List<DynamicObject> warnDataList = new ArrayList<>();

    public EarlyWarnContext(WarnSchedule warnSchedule) {
        this.warnSchedule = warnSchedule;
    }

    public WarnSchedule getWarnSchedule() {
        return warnSchedule;
    }

    public List<DynamicObject> getWarnDataList() {
        return warnDataList;
    }

    public void setWarnDataList(List<DynamicObject> warnDataList) {
        this.warnDataList = warnDataList;
    }
}
