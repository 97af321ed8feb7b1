/*
 * Checks the manageorg.name filter of the list soefam_filperlist. Its combo items and its F7
 * picker offer only a unit that has an enabled range and on which user 1 holds an org grant. With
 * no units stored at all, the first filter column is single-select.
 */
package kd.sihc.soefam.formplugin.web.manageorg;

import static kd.sihc.soefam.formplugin.web.manageorg.ManageOrgRangeData.org;
import static kd.sihc.soefam.formplugin.web.manageorg.ManageOrgRangeData.range;
import static kd.sihc.soefam.formplugin.StoreData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;

/**
 * The management-unit filter of a list: only the units the user manages.
 */
class ManageOrgFilterListPluginTest {

    @BeforeEach
    void clearStore() {
        Store.clear();
    }

    @Test
    void manageOrgFilterAndItsF7OfferOnlyTheEnabledUnitsTheUserHoldsRightsIn() {
        DynamicObject managed = org("外事一处", "01");
        DynamicObject disabled = org("外事二处", "02");
        DynamicObject withoutRight = org("外事三处", "03");
        // The range arguments are control class and enable. The managed unit is enabled and
        // granted. The disabled unit is granted but not enabled, and the unit without rights is
        // enabled but not granted, so only 外事一处 passes both checks.
        range(managed, "1", "1", false);
        range(disabled, "0", "0", false);
        range(withoutRight, "0", "1", false);
        save("perm_orggrant", "user", 1L, "org", managed.getPkValue());
        save("perm_orggrant", "user", 1L, "org", disabled.getPkValue());

        ListView list = Host.openList("soefam_filperlist");
        CommonFilterColumn column = (CommonFilterColumn) list.getFilterColumns().stream()
            .filter(c -> "manageorg.name".equals(c.getFieldName())).findFirst().get();
        // The combo captions must list just the one qualifying unit.
        assertEquals(Collections.singletonList("外事一处"),
            column.getComboItems().stream().map(item -> item.getCaption().toString()).collect(Collectors.toList()));

        // The filter's F7 picker must hold the same single unit, compared by primary key.
        ListView picker = (ListView) Host.clickFilterF7(list, "manageorg.name");
        assertEquals(Collections.singletonList(managed.getPkValue()),
            picker.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // The picker is also opened with struct_project_ids set to "[1010]".
        assertEquals("[1010]", picker.getFormShowParameter().getCustomParams().get("struct_project_ids"));
    }

    @Test
    void aFilterWithNoUnitToOfferIsSingleSelect() {
        ListView list = Host.openList("soefam_filperlist");

        // The store is empty, so the filter has no unit to offer and is not multi-select.
        assertFalse(((CommonFilterColumn) list.getFilterColumns().get(0)).isMulti());
    }
}
