/*
 * Fills two combined date columns in an application list. For each cell being packaged,
 * packageData loads the applications whose ids came in the "faIds" custom parameter and indexes
 * them by id. It then finds the application for the current row. setPackageData writes the first
 * non-null of two candidate dates, formatted yyyy/MM/dd, as the displayed value. Cells with no
 * matching application or column keep their default display.
 */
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

public class FaApplicationMgListPlugin extends AbstractListPlugin {

    /**
     * Shared by all instances; used here only to load the date fields of the listed applications.
     */
    private static final FaApplyDomainService FAAPPLYDOMAINSERVICE = new FaApplyDomainService();

    /**
     * A thread-safe format, shared by every row render.
     */
    private static final FastDateFormat SIMPLE_DATE_FORMAT = FastDateFormat.getInstance(
            "yyyy/MM/dd");

    @Override
    public void packageData(PackageDataEvent pkd) {
        super.packageData(pkd);
        // The event source is the column being rendered; its field key decides which combined
        // date, if any, is shown.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) pkd.getSource();
        String fieldKey = columnDesc.getFieldKey();
        Object pkValue = pkd.getRowData().getPkValue();
        // The ids come from the opener's parameter, not from the row set. A row whose id is absent
        // from faIds gets no formatted date.
        List<Long> faids = (List<Long>) getView().getFormShowParameter().getCustomParam("faIds");
        // Only the four date fields and id are loaded; id is needed as the map key.
        List<String> propList = Arrays.asList("planlenddate", "planreturndate", "planleavedate",
                "planbackdate", "id");
        String properties = String.join(",", propList);
        DynamicObject[] faApplydynamicObjects = FAAPPLYDOMAINSERVICE.queryDynamicObjById(properties, faids, null);
        // Keys are id strings so they can match pkValue.toString(). On duplicate ids the first
        // object is kept, so toMap does not throw.
        Map<String, DynamicObject> faApplyMap = Arrays.stream(faApplydynamicObjects).collect(
                Collectors.toMap(
                        dynamicObject -> dynamicObject.getLong("id") + "",
                        Function.identity(),
                        (v1, v2) -> v1
                )
        );
        DynamicObject faApply = faApplyMap.get(pkValue.toString());
        if (null != faApply) {
            setPackageData(pkd, fieldKey, faApply);
        }
    }

    public void setPackageData(PackageDataEvent pkd, String fieldKey, DynamicObject faApply) {
        switch (fieldKey) {
            // The lend date takes priority: the leave date is shown only when planlenddate is
            // null, and nothing is written when both are null.
            case "planlendorleavedate":
                if (faApply.get("planlenddate") != null) {
                    pkd.setFormatValue(SIMPLE_DATE_FORMAT.format(faApply.get("planlenddate")));
                } else if (faApply.get("planleavedate") != null) {
                    pkd.setFormatValue(SIMPLE_DATE_FORMAT.format(faApply.get("planleavedate")));
                }
                break;
            // Same rule: the return date wins over the back date.
            case "planreturnorbackdate":
                if (faApply.get("planreturndate") != null) {
                    pkd.setFormatValue(SIMPLE_DATE_FORMAT.format(faApply.get("planreturndate")));
                } else if (faApply.get("planbackdate") != null) {
                    pkd.setFormatValue(SIMPLE_DATE_FORMAT.format(faApply.get("planbackdate")));
                }
                break;
            // Every other column keeps its default formatted value.
            default:
                break;
        }
    }
}
