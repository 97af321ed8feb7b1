/*
 * Opens the filing person list through the host and checks two things. First, its rows keep
 * published init data and all non-init data, and its first two filter columns start with empty
 * default values. Second, the F7 picker of the person name filter opens on hrpi_person. The store
 * is cleared before each test, so only the rows saved in that test are listed.
 */
package kd.sihc.soefam.formplugin.web.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * The common list plug-ins on the filing person list.
 */
class CommonListPluginsTest {

    @BeforeEach
    void clearStore() {
        Store.clear();
    }

    /**
     * Saves a new org and a filing person in it with the given init data source and init status,
     * in one save call.
     */
    private static void filingPerson(String name, String initDataSource, String initStatus) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("haos_adminorghr");
        org.set("name", "研发部");
        DynamicObject person = BusinessDataServiceHelper.newDynamicObject("soefam_filpermanage");
        person.set("person", BusinessDataServiceHelper.newDynamicObject("hrpi_person"));
        person.getDynamicObject("person").set("name", name);
        person.set("org", org);
        person.set("initdatasource", initDataSource);
        person.set("initstatus", initStatus);
        SaveServiceHelper.save(new DynamicObject[]{org, person});
    }

    @Test
    void listKeepsPublishedInitDataAndAllOtherDataFromEveryOrg() {
        // Source 1 with status 2 is kept, source 1 with status 1 is dropped, and source 0 with
        // status 1 is kept, so the rows read published, then entered.
        filingPerson("published", "1", "2");
        filingPerson("unpublished", "1", "1");
        filingPerson("entered", "0", "1");

        ListView list = Host.openList("soefam_filpermanage");

        assertEquals("published,entered", list.getRows().stream().map(r -> r.getString("person.name")).collect(Collectors.joining(",")));
        // The first two filter columns of the list start with an empty default value.
        assertEquals("", list.getFilterColumns().get(0).getDefaultValue());
        assertEquals("", list.getFilterColumns().get(1).getDefaultValue());
    }

    @Test
    void personFilterPickerListsPersonsInsteadOfTheQueryEntity() {
        ListView list = Host.openList("soefam_filpermanage");

        // The picker opens on hrpi_person rather than on the list's own entity.
        FormView picker = Host.clickFilterF7(list, "person.name");

        assertEquals("hrpi_person", ((ListShowParameter) picker.getFormShowParameter()).getBillFormId());
    }
}
