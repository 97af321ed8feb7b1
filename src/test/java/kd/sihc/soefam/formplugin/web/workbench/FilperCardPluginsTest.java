/*
 * Checks the two filing-person workbench cards, the overview by filing status and the distribution
 * by person type, and the menu each one opens on a click. putFilingPersonsInTheStore lays down six
 * filing persons before each test, each tied to a saved HR person. The count labels label_num0,
 * label_num1, … are read by index, and the form a click opens is the newest child of the card.
 * Grants in the store narrow or deny what the cards count, and the tests expect the cards to count
 * the same rows that the opened menu lists.
 */
package kd.sihc.soefam.formplugin.web.workbench;

import static kd.sihc.soefam.formplugin.StoreData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class FilperCardPluginsTest {

    @BeforeEach
    void putFilingPersonsInTheStore() {
        Store.clear();
        // These filing statuses and person types fix the expected counts: A twice, B twice, C
        // once, plus one imported B.
        person("A", 1010L, null);
        person("A", 1020L, null);
        person("B", 1010L, null);
        person("C", 1010L, null);
        person("B", 1020L, null);
        // imported and not yet published: counted nowhere
        person("B", 1010L, "1");
    }

    /**
     * Creates and saves a filing person; a non-null initStatus marks it as imported
     * (initdatasource "1") with that init status.
     */
    private static DynamicObject person(String filingStatus, long personType, String initStatus) {
        DynamicObject person = BusinessDataServiceHelper.newDynamicObject("soefam_filpermanage");
        person.set("filingstatus", filingStatus);
        // a filing person is always of an HR person, which the menu's lists read
        DynamicObject hrPerson = BusinessDataServiceHelper.newDynamicObject("hrpi_person");
        SaveServiceHelper.save(new DynamicObject[]{hrPerson});
        person.set("person", hrPerson);
        person.set("recpersontype", personType);
        if (initStatus != null) {
            person.set("initdatasource", "1");
            person.set("initstatus", initStatus);
        }
        SaveServiceHelper.save(new DynamicObject[]{person});
        return person;
    }

    /** The user may query the entity in the org only. */
    private static DynamicObject orgGrant(String entity, String orgName) {
        DynamicObject org = save("haos_adminorghr", "name", orgName);
        save(PermissionServiceHelper.ORG_GRANT, "user", RequestContext.get().getCurrUserId(), "org", org.getPkValue(), "entity", entity);
        return org;
    }

    private static String count(FormView view, int index) {
        return view.<Label>getControl("label_num" + index).getText();
    }

    /**
     * The form a click opened is the card's newest child.
     */
    private static FormShowParameter opened(FormView view) {
        return last(view).getFormShowParameter();
    }

    @Test
    void overviewCountsByFilingStatusAndOpensTheTabOfANonZeroCount() {
        FormView view = Host.open("soefam_filperoverviewcard");
        // 2 is the two A rows; 3 fits the two B rows and the C row, with the imported B left out;
        // no person has status D yet.
        assertEquals("2", count(view, 0));
        assertEquals("3", count(view, 1));
        assertEquals("0", count(view, 2));
        // A zero count is drawn in grey, and its flex opens no menu, as the check on children
        // below shows.
        assertEquals("#999999", view.getControlMetadata().get("label_num2").get("fc"));

        Host.click(view, "flexnum1");
        assertEquals("soefam_filpermanagemenu", opened(view).getFormId());
        assertEquals("tab_recorded", opened(view).getCustomParam("activeTabMenu"));

        Host.click(view, "flexnum2");
        // The only child is still the menu opened by the click on flexnum1.
        assertEquals(1, view.getChildren().size());

        // The card counts the new D person only after the refresh, and the flex of the now
        // non-zero count then opens the cancelled-filing tab.
        person("D", 1010L, null);
        Host.click(view, "refreshap");
        assertEquals("1", count(view, 2));
        Host.click(view, "flexnum2");
        assertEquals("tab_cancelfiling", opened(view).getCustomParam("activeTabMenu"));
    }

    @Test
    void withoutTheQueryRightTheCardsCountNothingAndAClickShowsTheMessage() {
        // Denies the current user the query right on filing persons with an explicit grant whose
        // allow is false.
        DynamicObject grant = BusinessDataServiceHelper.newDynamicObject(PermissionServiceHelper.GRANT);
        grant.set("user", RequestContext.get().getCurrUserId());
        grant.set("entity", "soefam_filpermanage");
        grant.set("permitem", "47150e89000000ac");
        grant.set("allow", false);
        SaveServiceHelper.save(new DynamicObject[]{grant});

        for (String card : new String[]{"soefam_filperoverviewcard", "soefam_filperdistricard"}) {
            FormView view = Host.open(card);
            // Both cards show 0; a click opens nothing and posts the missing-right message as the
            // first notification.
            assertEquals("0", count(view, 0));
            Host.click(view, "flexnum0");
            assertTrue(view.getChildren().isEmpty());
            assertEquals("error: 无“备案人员管理”的“查询”权限，请联系管理员。", view.getNotifications().get(0));
        }
    }

    @Test
    void cardsCountWhatTheUserMaySeeOfFilingPersonsAsTheMenuTheyOpen() {
        // The first grant is on filing persons in 一处; the second is on certificates in 二处, so it
        // grants nothing for filing persons.
        DynamicObject seen = orgGrant("soefam_filpermanage", "一处");
        DynamicObject otherEntity = orgGrant("soefam_certificate", "二处");
        for (DynamicObject org : new DynamicObject[]{seen, otherEntity}) {
            DynamicObject record = person("B", 1010L, null);
            record.set("org", org);
            SaveServiceHelper.save(new DynamicObject[]{record});
        }

        FormView view = Host.open("soefam_filperoverviewcard");
        // Only the B person in 一处 counts. Once org grants exist, the six persons without an org
        // drop out too, as the total of 1 shows.
        assertEquals("1", count(view, 1));
        Host.click(view, "flexnum1");
        // The page opened inside the menu shows the recorded tab title with the same count, and
        // its list holds the one row.
        assertEquals("已备案 ( 1 ) ", last(last(view)).getModel().getValue("text_recorded"));
        assertEquals(1, ((ListView) last(last(last(view)))).getRows().size());
        assertEquals("1", count(Host.open("soefam_filperdistricard"), 0));
    }

    @Test
    void distributionCountsFiledPersonsByTypeAndOpensTheMenuFilteredToTheType() {
        FormView view = Host.open("soefam_filperdistricard");
        // Only filed persons count here: type 1010 has the B and C rows and type 1020 the B row,
        // while the A rows and the imported B are not counted.
        assertEquals("2", count(view, 0));
        assertEquals("1", count(view, 1));

        Host.click(view, "flexnum1");
        assertEquals("soefam_filpermanagemenu", opened(view).getFormId());
        assertEquals("tab_recorded", opened(view).getCustomParam("activeTabMenu"));
        // The clicked type reaches the menu as a custom parameter, in string form.
        assertEquals("1020", opened(view).getCustomParam("recpersontype"));
        FormView inner = last(last(view));
        ListView list = (ListView) last(inner);
        // The list inside the menu's page is the filing list, filtered to type 1020, so its single
        // row is the B person of that type.
        assertEquals("soefam_filpermanlarfil", list.getBillFormId());
        assertEquals(1, list.getRows().size());
        assertEquals(1020L, list.getRows().get(0).get("recpersontype"));
    }

    /**
     * Returns the newest child of a view; chained calls walk from the card to the menu, to its
     * inner page, to the list.
     */
    private static FormView last(FormView view) {
        return view.getChildren().get(view.getChildren().size() - 1);
    }
}
