/*
 * Walks the filing person menus. The outer menu counts records per list type and opens the chosen
 * list in its container. The inner menu counts the filing list by filing status and swaps in the
 * list of the clicked tab. The filings and secfilings operations open a single box for one
 * selected row or a batch box for more, and their pre-check writes the new status, closes the box
 * and refreshes the list and counts. Each test empties the store and builds records with the
 * shared test data. Views are reached through lastChild, so the order in which views are opened
 * decides which view a step reads.
 */
package kd.sihc.soefam.formplugin.web.filingspersonmg.list;

import static kd.sihc.soefam.formplugin.web.filingspersonmg.FilPersonMgTestData.deny;
import static kd.sihc.soefam.formplugin.web.filingspersonmg.FilPersonMgTestData.filing;
import static kd.sihc.soefam.formplugin.web.filingspersonmg.FilPersonMgTestData.lastChild;
import static kd.sihc.soefam.formplugin.web.filingspersonmg.FilPersonMgTestData.named;
import static kd.sihc.soefam.formplugin.web.filingspersonmg.FilPersonMgTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The filing person menus, their lists and the filing and terminating jobs started from the lists.
 */
class FilPersonManageMenuTest {

    /**
     * Permission item used only with deny, to hide a panel or tab.
     */
    private static final String QUERY = "47150e89000000ac";

    @BeforeEach
    void clearStore() {
        Store.clear();
    }

    /**
     * Moves a record to another list type and saves it again.
     */
    private static DynamicObject inList(DynamicObject record, String listType) {
        record.set("listtype", listType);
        return save(record);
    }

    /**
     * Reads a head-level model value; it is null when the view never set that key.
     */
    private static Object label(FormView view, String key) {
        return view.getModel().getValue(key);
    }

    @Test
    void menusCountByStatusAndListAndOpenTheirListsInTheContainer() {
        // List type 0 holds six records, including the imported one. The one A record makes
        // unregistered 1. Recorded 4 counts the three B records and the C record, which the batch
        // test confirms. The list-type 1 and list-type 2 records each make their menu count 1.
        filing("甲", "A", "1");
        filing("乙", "B", "1");
        filing("丙", "B", "1");
        filing("丁", "C", "0");
        filing("戊", "D", "0");
        inList(filing("己", null, "1"), "1");
        inList(filing("庚", "B", "1"), "2");
        DynamicObject imported = filing("辛", "B", "1");
        imported.set("initdatasource", "1");
        imported.set("initstatus", "1");
        save(imported);

        FormView outer = Host.open("soefam_filpermanagemenu");
        // The label text is followed by the count in spaced parentheses and a trailing space, so
        // six reads as " ( 6 ) " after the label.
        assertEquals("备案人员 ( 6 ) ", label(outer, "activelabel0"));
        assertEquals("待进入名单 ( 1 ) ", label(outer, "activelabel1"));
        assertEquals("待退出名单 ( 1 ) ", label(outer, "activelabel2"));
        FormView inner = lastChild(outer);
        assertEquals("soefam_filpermenu", inner.getMeta().getId());
        assertEquals("全部 ( 6 ) ", label(inner, "text_alldata"));
        assertEquals("未备案 ( 1 ) ", label(inner, "text_unregistered"));
        assertEquals("已备案 ( 4 ) ", label(inner, "text_recorded"));
        assertEquals("待解除备案 ( 1 ) ", label(inner, "text_pendtermfiling"));
        assertEquals("已解除备案 ( 1 ) ", label(inner, "text_cancelfiling"));
        ListView all = (ListView) lastChild(inner);
        assertEquals("soefam_filpermannolimit", all.getBillFormId());
        assertEquals(6, all.getRows().size());

        // Clicking a tab replaces the list in the inner container; the new list holds the same
        // four records its count shows.
        Host.click(inner, "tab_recorded");
        ListView recorded = (ListView) lastChild(inner);
        assertEquals("soefam_filpermanlarfil", recorded.getBillFormId());
        assertEquals(4, recorded.getRows().size());
        // flexactive2 opens the list-type 2 list in the outer container, so lastChild(outer)
        // returns that list rather than the inner menu.
        Host.click(outer, "flexactive2");
        ListView exit = (ListView) lastChild(outer);
        assertEquals("soefam_filingperpenter", exit.getBillFormId());
        assertEquals(1, exit.getRows().size());

        filing("壬", "A", "1");
        // Counts do not update by themselves: the new A record shows only after refresh_data, so
        // the count goes from 6 to 7.
        Host.operate(outer, "refresh_data");
        assertEquals("备案人员 ( 7 ) ", label(outer, "activelabel0"));
    }

    @Test
    void countsFollowOrgRightsAndDataRulesAndPanelsWithoutQueryRightHide() {
        DynamicObject seen = named("haos_adminorghr", "一处");
        DynamicObject unseen = named("haos_adminorghr", "二处");
        DynamicObject secret = named("soefam_recpersontype", "涉密人员");
        DynamicObject other = named("soefam_recpersontype", "其他人员");
        // Of the three records, only the first passes both the org grant (unit seen) and the data
        // rule (type secret). The filing count and the recorded count both come out as 1.
        Object[][] records = {{seen, secret}, {seen, other}, {unseen, secret}};
        for (Object[] orgAndType : records) {
            DynamicObject record = filing("人员", "B", "1");
            record.set("org", orgAndType[0]);
            record.set("recpersontype", orgAndType[1]);
            save(record);
        }
        DynamicObject orgGrant = BusinessDataServiceHelper.newDynamicObject("perm_orggrant");
        orgGrant.set("user", 1L);
        orgGrant.set("org", seen.getPkValue());
        save(orgGrant);
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("perm_datarule");
        rule.set("user", 1L);
        rule.set("entity", "soefam_filpermanage");
        rule.set("property", "recpersontype.id");
        rule.set("value", secret.getPkValue());
        save(rule);
        // Denying query on the pending-entry list hides its panel and leaves its label unset
        // (null), while the exit list still shows a count of 0.
        deny("soefam_filperlist", QUERY);

        FormView outer = Host.open("soefam_filpermanagemenu");
        assertEquals("备案人员 ( 1 ) ", label(outer, "activelabel0"));
        assertEquals("已备案 ( 1 ) ", label(lastChild(outer), "text_recorded"));
        assertFalse(outer.getVisible().get("flexactive1"));
        assertNull(label(outer, "activelabel1"));
        assertEquals("待退出名单 ( 0 ) ", label(outer, "activelabel2"));
    }

    @Test
    void withoutRightOnFilingPersonsTheFirstPermittedPanelOpens() {
        inList(filing("甲", null, "1"), "1");
        // With query denied on filing records, panel 0 is hidden and the outer menu opens the
        // pending-entry list instead, giving its panel the active style.
        deny("soefam_filpermanage", QUERY);

        FormView outer = Host.open("soefam_filpermanagemenu");
        assertFalse(outer.getVisible().get("flexactive0"));
        assertEquals("soefam_filperlist", ((ListView) lastChild(outer)).getBillFormId());
        Map<String, Object> style = outer.getControlMetadata().get("flexactive1");
        // The expected style comes from a new plugin instance, so the test follows whatever
        // getActiveStyle returns.
        assertEquals(new FilPersonManageMenuListPlugin().getActiveStyle(), style.get("cstyles"));
    }

    @Test
    void filingFromTheListOpensTheSingleOrBatchBoxWhichChecksTheRightThenClosesAndTheListRefreshes() {
        filing("甲", "A", "1");
        filing("乙", "A", "1");
        FormView outer = Host.open("soefam_filpermanagemenu");
        FormView inner = lastChild(outer);
        Host.click(inner, "tab_unregistered");
        ListView list = (ListView) lastChild(inner);
        assertEquals(2, list.getRows().size());

        // One selected row opens the single filing box, whose company, department and position
        // come from the person's job.
        Host.selectRows(list, 0);
        Host.operate(list, "filings");
        FormView box = lastChild(list);
        assertEquals("soefam_filingsbox", box.getMeta().getId());
        assertEquals("总公司", box.getModel().getValue("company"));
        assertEquals("外事处", box.getModel().getValue("depemp"));
        assertEquals("处长", box.getModel().getValue("position"));
        // This employee has no cadre row, so the cadre category is hidden; the termination test
        // adds one and sees its text.
        assertFalse(box.getVisible().get("cadrecategory"));
        // This record is stored while the box is open. After confirming, the refreshed list and
        // counts include it: two unregistered (the other A record plus this one), one recorded and
        // three in all.
        filing("丙", "A", "1");
        Date regDate = new Date();
        box.getModel().setValue("regdate", regDate);
        box.getModel().setValue("regexp", "新任处长");
        Host.operate(box, "sihc_precheck");
        assertTrue(box.isClosed());
        // The selected key is still present after the refresh, and it is used to reload the filed
        // record.
        DynamicObject filed = BusinessDataServiceHelper.loadSingle(list.getSelectedPks().get(0), "soefam_filpermanage");
        assertEquals("B", filed.getString("filingstatus"));
        assertEquals(regDate, filed.getDate("regdate"));
        assertEquals("新任处长", filed.getString("regexp"));
        assertEquals(2, list.getRows().size());
        assertEquals("未备案 ( 2 ) ", label(inner, "text_unregistered"));
        assertEquals("已备案 ( 1 ) ", label(inner, "text_recorded"));
        assertEquals("备案人员 ( 3 ) ", label(outer, "activelabel0"));

        Host.selectRows(list, 0, 1);
        Host.operate(list, "filings");
        FormView batch = lastChild(list);
        assertEquals("soefam_batfilingsbox", batch.getMeta().getId());
        assertEquals(2, batch.getModel().getEntryRowCount("entryentity"));
        // The right is checked at pre-check time, not when the box opens. Denying it after opening
        // still blocks, empties the entry and keeps the box open.
        deny("soefam_filpermanage", "filings");
        Host.operate(batch, "sihc_precheck");
        assertFalse(batch.isClosed());
        assertTrue(batch.getNotifications().contains("error: 无“filings”操作的权限。"));
        assertEquals(0, batch.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void terminatingFromTheListOpensTheTerminationBoxWithTheRecordOwnOrgValues() {
        DynamicObject record = filing("甲", "C", "0");
        // company and depemp are set on the record itself, and the termination box shows these
        // values instead of the job's company and unit.
        record.set("company", "原公司");
        record.set("depemp", "原部门");
        DynamicObject range = BusinessDataServiceHelper.newDynamicObject("soefam_manorgrange");
        range.set("manageorg", named("haos_adminorghr", "外事处"));
        range.set("enable", "1");
        // save(range) returns the range, whose manageorg is the saved unit; the record then points
        // at that same unit.
        record.set("manageorg", save(range).getDynamicObject("manageorg"));
        save(record);
        DynamicObject cadre = BusinessDataServiceHelper.newDynamicObject("hrpi_empcadre");
        cadre.set("employee", record.getDynamicObject("employee"));
        cadre.set("cadretype", named("hrpi_cadretype", "处级干部"));
        save(cadre);
        FormView inner = lastChild(Host.open("soefam_filpermanagemenu"));
        Host.click(inner, "tab_pendtermfiling");
        ListView list = (ListView) lastChild(inner);

        Host.selectRows(list, 0);
        Host.operate(list, "secfilings");
        FormView box = lastChild(list);
        assertEquals("soefam_secfilingsbox", box.getMeta().getId());
        assertEquals("原公司", box.getModel().getValue("company"));
        assertEquals("原部门", box.getModel().getValue("depemp"));
        assertEquals("处级干部", ((kd.bos.form.control.Label) box.getControl("cadrecategory")).getText());
        box.getModel().setValue("secregdate", new Date());
        box.getModel().setValue("secregexp", "调离");
        Host.operate(box, "sihc_precheck");
        assertTrue(box.isClosed());
        DynamicObject terminated = BusinessDataServiceHelper.loadSingle(record.getPkValue(), "soefam_filpermanage");
        // Terminating writes status D and the explanation. The record moves to the cancelled count
        // and leaves the pending-termination list empty.
        assertEquals("D", terminated.getString("filingstatus"));
        assertEquals("调离", terminated.getString("secregexp"));
        assertEquals("已解除备案 ( 1 ) ", label(inner, "text_cancelfiling"));
        assertEquals(0, list.getRows().size());
        // the person's file page shows the terminated filing among its filing records
        Host.click(inner, "tab_cancelfiling");
        FormView page = Host.clickHyperLink((ListView) lastChild(inner), 0, "person.name");
        FormView records = page.getChildren().stream().filter(c -> "soefam_filrecentries".equals(c.getMeta().getId())).findFirst().get();
        assertEquals("D", records.getModel().getValue("labfilingstatus", 0));
        // The page's filing records row shows the D status and the termination explanation.
        assertEquals("调离", records.getModel().getValue("labsecregexp", 0));
    }

    @Test
    void confirmingTheBatchBoxesFilesOrTerminatesEachRowWithItsDateAndExplanation() {
        DynamicObject first = filing("甲", "A", "1");
        filing("乙", "A", "1");
        DynamicObject pending = filing("丙", "C", "0");
        filing("丁", "C", "0");
        FormView inner = lastChild(Host.open("soefam_filpermanagemenu"));
        Host.click(inner, "tab_unregistered");
        ListView list = (ListView) lastChild(inner);
        Host.selectRows(list, 0, 1);
        Host.operate(list, "filings");
        FormView box = lastChild(list);
        Date regDate = new Date();
        // Values go to row 0 only, which holds the first selected record, as its reload shows.
        box.getModel().setValue("regdate", regDate, 0);
        box.getModel().setValue("regexp", "新任", 0);
        Host.operate(box, "sihc_precheck");
        assertTrue(box.isClosed());
        DynamicObject filed = BusinessDataServiceHelper.loadSingle(first.getPkValue(), "soefam_filpermanage");
        assertEquals(regDate, filed.getDate("regdate"));
        assertEquals("新任", filed.getString("regexp"));
        // Recorded counts B and C: the two newly filed rows plus the two C records make 4.
        assertEquals("已备案 ( 4 ) ", label(inner, "text_recorded"));

        Host.click(inner, "tab_pendtermfiling");
        list = (ListView) lastChild(inner);
        Host.selectRows(list, 0, 1);
        Host.operate(list, "secfilings");
        FormView secBox = lastChild(list);
        // Only row 0 gets an explanation and no date is set. The pre-check still terminates both
        // rows, so recorded drops from 4 to 2 and cancelled rises to 2.
        secBox.getModel().setValue("secregexp", "退休", 0);
        Host.operate(secBox, "sihc_precheck");
        assertEquals("退休", BusinessDataServiceHelper.loadSingle(pending.getPkValue(), "soefam_filpermanage").getString("secregexp"));
        assertEquals("已备案 ( 2 ) ", label(inner, "text_recorded"));
        assertEquals("已解除备案 ( 2 ) ", label(inner, "text_cancelfiling"));
    }
}
