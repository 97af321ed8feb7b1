/*
 * Checks the enable and disable operations of the soefam_manorgrange list. Enabling the selected
 * ranges queues one sch_job that names only the range with control class "1". Disabling a range
 * moves each of its filing persons to another enabled range that covers their org, or clears their
 * unit when no such range exists.
 */
package kd.sihc.soefam.formplugin.web.manageorg;

import static kd.sihc.soefam.formplugin.web.manageorg.ManageOrgRangeData.org;
import static kd.sihc.soefam.formplugin.web.manageorg.ManageOrgRangeData.range;
import static kd.sihc.soefam.formplugin.StoreData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Enabling and disabling management ranges from their list.
 */
class ManageOrgRangeListPluginTest {

    @BeforeEach
    void clearStore() {
        Store.clear();
    }

    @Test
    void enableDispatchesTheRuleTaskForTheCadreRangesOnly() {
        // Both ranges start disabled, and only this one has control class "1".
        DynamicObject cadre = range(org("外事一处", "01"), "1", "0", false);
        range(org("外事二处", "02"), "0", "0", false);
        ListView list = Host.openList("soefam_manorgrange");

        // Both list rows are selected, but the job must name only one range.
        Host.selectRows(list, 0, 1);
        assertTrue(Host.operate(list, "enable").isSuccess());

        DynamicObjectCollection jobs = QueryServiceHelper.query("sch_job", "params", new QFilter[0]);
        assertEquals(1, jobs.size());
        // The job's params text must contain a ruleids array holding exactly the cadre range's
        // key.
        assertTrue(jobs.get(0).getString("params").contains("\"ruleids\":[" + cadre.getPkValue() + "]"));
    }

    @Test
    void disableHandsTheFilingPersonsToAnotherEnabledRangeOrClearsTheirUnit() {
        DynamicObject first = org("外事一处", "08");
        DynamicObject second = org("外事二处", "09");
        DynamicObject shared = org("一部", "01");
        DynamicObject only = org("二部", "02");
        // Both ranges are enabled. The first covers 一部 and 二部, and the second covers only 一部.
        range(first, "0", "1", false, shared, only);
        range(second, "0", "1", false, shared);
        // Both filing persons start with the first unit: one in the shared org 一部 and one in 二部,
        // which only the first range covers.
        DynamicObject handed = save("soefam_filpermanage", "org", shared, "manageorg", first);
        DynamicObject cleared = save("soefam_filpermanage", "org", only, "manageorg", first);
        ListView list = Host.openList("soefam_manorgrange");

        // Row 0 is the first range, which is the one disabled.
        Host.selectRows(list, 0);
        Host.operate(list, "disable");

        // The person in 一部 moves to the second unit. The person in 二部 has no other covering range,
        // so its manageorg ends up null.
        assertEquals(second.getPkValue(), BusinessDataServiceHelper.loadSingle(handed.getPkValue(), "soefam_filpermanage").get("manageorg.id"));
        assertNull(BusinessDataServiceHelper.loadSingle(cleared.getPkValue(), "soefam_filpermanage").get("manageorg"));
    }
}
