package kd.sihc.soefam.formplugin.web.faapplication;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sihc.soefam.business.domain.faapply.FaApplyDomainService;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Fills the combined planned-date columns from the application records whose ids the caller passes
 * as "faIds".
 */
public class FaApplicationMgListPlugin extends AbstractListPlugin {

    private static final FaApplyDomainService FAAPPLYDOMAINSERVICE = new FaApplyDomainService();

    /**
     * A thread-safe format, shared by every row render.
     */
    private static final FastDateFormat SIMPLE_DATE_FORMAT = FastDateFormat.getInstance(
            "yyyy/MM/dd");

    @Override
    public void packageData(PackageDataEvent pkd) {
        super.packageData(pkd);
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) pkd.getSource();
        String fieldKey = columnDesc.getFieldKey();
        Object pkValue = pkd.getRowData().getPkValue();
        // The query runs once per packaged cell, not once per list.
        List<Long> faids = (List<Long>) getView().getFormShowParameter().getCustomParam("faIds");
        List<String> propList = Arrays.asList("planlenddate", "planreturndate", "planleavedate",
                "planbackdate", "id");
        String properties = String.join(",", propList);
        DynamicObject[] faApplydynamicObjects = FAAPPLYDOMAINSERVICE.queryDynamicObjById(properties, faids, null);
        // Keys are ids as strings so they match the row primary key's toString; duplicate ids keep
        // the first record.
        Map<String, DynamicObject> loanObjMap = Arrays.stream(faApplydynamicObjects).collect(
                Collectors.toMap(
                        dynamicObject -> dynamicObject.getLong("id") + "",
                        Function.identity(),
                        (v1, v2) -> v1
                )
        );
        DynamicObject lendRecordObj = loanObjMap.get(pkValue.toString());
        if (null != lendRecordObj) {
            setPackageData(pkd, fieldKey, lendRecordObj);
        }
    }

    /**
     * Each combined column shows the lend/return date and falls back to the leave/back date; the
     * cell is unchanged when both are null.
     */
    public void setPackageData(PackageDataEvent pkd, String fieldKey, DynamicObject lendRecordObj) {
        switch (fieldKey) {
            case "planlendorleavedate":
                if (lendRecordObj.get("planlenddate") != null) {
                    pkd.setFormatValue(SIMPLE_DATE_FORMAT.format(lendRecordObj.get("planlenddate")));
                } else if (lendRecordObj.get("planleavedate") != null) {
                    pkd.setFormatValue(SIMPLE_DATE_FORMAT.format(lendRecordObj.get("planleavedate")));
                }
                break;
            case "planreturnorbackdate":
                if (lendRecordObj.get("planreturndate") != null) {
                    pkd.setFormatValue(SIMPLE_DATE_FORMAT.format(lendRecordObj.get("planreturndate")));
                } else if (lendRecordObj.get("planbackdate") != null) {
                    pkd.setFormatValue(SIMPLE_DATE_FORMAT.format(lendRecordObj.get("planbackdate")));
                }
                break;
            default:
                break;
        }
    }
}
