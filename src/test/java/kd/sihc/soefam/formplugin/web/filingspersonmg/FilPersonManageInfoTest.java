/*
 * Opens a person's file page by clicking the name link in the unlimited filing list. It then
 * checks four child views: the header, the filing records entry, the overseas records and the
 * certificate card. managed stores a filing record under a management unit together with an
 * enabled control-class 1 range for that unit. apply stores applications for the same person and
 * unit, with the day number setting both planned dates. child finds a child view by form id and
 * returns null when the page never opened it; the second test relies on that for the hidden
 * certificate card.
 */
package kd.sihc.soefam.formplugin.web.filingspersonmg;

import static kd.sihc.soefam.formplugin.web.filingspersonmg.FilPersonMgTestData.deny;
import static kd.sihc.soefam.formplugin.web.filingspersonmg.FilPersonMgTestData.filing;
import static kd.sihc.soefam.formplugin.web.filingspersonmg.FilPersonMgTestData.named;
import static kd.sihc.soefam.formplugin.web.filingspersonmg.FilPersonMgTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The person's file page: its header, filing records, overseas records and certificate card.
 */
class FilPersonManageInfoTest {

    @BeforeEach
    void clearStore() {
        Store.clear();
    }

    /**
     * Returns the first child with the given form id, or null when there is none.
     */
    private static FormView child(FormView view, String formId) {
        return view.getChildren().stream().filter(c -> c.getMeta().getId().equals(formId)).findFirst().orElse(null);
    }

    /**
     * Opens the page of whatever record is list row 0; each test here stores exactly one filing
     * record.
     */
    private static FormView openPage() {
        return Host.clickHyperLink(Host.openList("soefam_filpermannolimit"), 0, "person.name");
    }

    /** A filing person under a management unit whose range controls private applications. */
    private static DynamicObject managed(DynamicObject unit) {
        // filing gives status B and effective status 1. The record is then moved under the unit,
        // given a type and a registration date, and saved again.
        DynamicObject record = filing("李四", "B", "1");
        record.set("manageorg", unit);
        record.set("recpersontype", named("soefam_recpersontype", "涉密人员"));
        record.set("regdate", new GregorianCalendar(2024, 0, 2).getTime());
        save(record);
        DynamicObject range = BusinessDataServiceHelper.newDynamicObject("soefam_manorgrange");
        range.set("manageorg", unit);
        range.set("controlclass", "1");
        range.set("enable", "1");
        save(range);
        return record;
    }

    /**
     * Both planned dates take the given day of the same month, so the day number alone orders the
     * applications.
     */
    private static void apply(DynamicObject record, DynamicObject unit, String type, int day) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("soefam_faapplication");
        bill.set("person", record.getDynamicObject("person"));
        bill.set("manageorg", unit);
        bill.set("applyformtype", type);
        bill.set("planlenddate", new GregorianCalendar(2025, 0, day).getTime());
        bill.set("planleavedate", new GregorianCalendar(2025, 0, day).getTime());
        save(bill);
    }

    @Test
    void thePageShowsTheHeaderFilingRecordsOverseasRecordsNewestFirstAndTheCertificateCard() {
        DynamicObject unit = named("haos_adminorghr", "外事一处");
        DynamicObject record = managed(unit);
        DynamicObject person = BusinessDataServiceHelper.loadSingle(record.getDynamicObject("person").getPkValue(), "hrpi_person");
        person.set("gender", named("hbss_sex", "男"));
        save(person);
        DynamicObject cadre = BusinessDataServiceHelper.newDynamicObject("hrpi_empcadre");
        cadre.set("employee", record.getDynamicObject("employee"));
        cadre.set("cadretype", named("hrpi_cadretype", "处级干部"));
        save(cadre);
        // There are two type A applications on days 6 and 13 and one type C on day 20. The page
        // shows two cards and the first is day 13, so the type C one is left out and the newest
        // comes first.
        apply(record, unit, "A", 6);
        apply(record, unit, "A", 13);
        apply(record, unit, "C", 20);

        FormView page = openPage();
        // The caption is the person's name followed by a fixed suffix.
        assertEquals("李四的备案信息", page.getFormShowParameter().getCaption());
        FormView head = child(page, "soefam_filpermanbashead");
        assertEquals("男", head.getModel().getValue("gender"));
        assertEquals("总公司", head.getModel().getValue("company"));
        // Department and job come from the job record that filing stores, not from the unit the
        // record was moved under, which has a different name.
        assertEquals("外事处", head.getModel().getValue("department"));
        assertEquals("处长", head.getModel().getValue("job"));
        // The URL is a download path built from headsculpture, which filing sets to the person
        // name plus .png.
        assertEquals("/image/download/李四.png", ((Image) head.getControl("userphoto")).getUrl());
        assertEquals("涉密人员", ((DynamicObject) head.getModel().getValue("labfilingpertype")).getString("name"));
        assertEquals("处级干部", ((Label) head.getControl("cadrecategory")).getText());
        assertTrue(head.getControlMetadata().containsKey("effstatus"));

        // The filing records view shows the record's status and the company taken from the job.
        FormView records = child(page, "soefam_filrecentries");
        assertEquals(1, records.getModel().getEntryRowCount("entryentity"));
        assertEquals("B", records.getModel().getValue("labfilingstatus", 0));
        assertEquals("总公司", records.getModel().getValue("labcompany", 0));

        FormView overseas = child(page, "soefam_filpermanforrec");
        // Only the number of cards is checked from these values; two cards match the two type A
        // applications.
        List<Object> later = overseas.getChildren().stream().map(c -> c.getFormShowParameter().getCustomParam("later"))
                .collect(Collectors.toList());
        assertEquals(2, later.size());
        // The first card's faid parameter loads the day 13 application, which confirms that the
        // newest comes first.
        assertEquals(new GregorianCalendar(2025, 0, 13).getTime(), BusinessDataServiceHelper.loadSingle(
                overseas.getChildren().get(0).getFormShowParameter().getCustomParam("faid"), "soefam_faapplication").get("planlenddate"));
        // each card takes its number out of the layout's map once it has loaded
        assertEquals("{}", overseas.getModel().getValue("jsonstr"));
        // Once cards are shown, the no-data panel is set hidden.
        assertFalse(overseas.getVisible().get("nodataflex"));

        FormView card = child(page, "soefam_certinfodet");
        // The card receives the person's primary key wrapped in a one-element list as its id
        // parameter.
        assertEquals(Collections.singletonList(person.getPkValue()), card.getFormShowParameter().getCustomParam("id"));
    }

    @Test
    void withoutAPhotoTheHeaderOpensWithoutApplicationsTheNoDataPanelStaysAndWithoutTheQueryRightTheCertificateTabHides() {
        DynamicObject person = managed(named("haos_adminorghr", "外事一处")).getDynamicObject("person");
        // Clearing headsculpture yields an empty URL instead of a path.
        person.set("headsculpture", null);
        save(person);
        // Refuses this query item on certificates, the same item the menu test keeps in QUERY.
        deny("soefam_certificate", "47150e89000000ac");

        FormView page = openPage();
        FormView head = child(page, "soefam_filpermanbashead");
        assertEquals("", ((Image) head.getControl("userphoto")).getUrl());
        assertEquals("外事处", head.getModel().getValue("department"));
        FormView overseas = child(page, "soefam_filpermanforrec");
        // Without applications there are no cards, the no-data panel is never set (null) and the
        // records panel is hidden.
        assertTrue(overseas.getChildren().isEmpty());
        assertNull(overseas.getVisible().get("nodataflex"));
        assertFalse(overseas.getVisible().get("forrecflex"));
        // Without the query right the card view is never opened and its tab panel is hidden.
        assertNull(child(page, "soefam_certinfodet"));
        assertFalse(page.getVisible().get("carpanel"));

        // Selecting the hidden tab anyway only raises the permission error.
        Host.selectTab(page, "tabap", "carpanel");
        assertEquals("error: 无“证照信息卡片（备案人员）”的“查询”权限，请联系管理员。", page.getNotifications().get(0));
    }
}
