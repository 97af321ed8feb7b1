/*
 * Checks the columns of the filing person list soefam_filpermanlarfil that are filled from HR rows
 * linked to the record's person or employee: rank, grade, ID number, political status and cadre
 * category. It also checks that a name link on a deleted record gives an error notification
 * instead of opening a form. Each test starts from an empty Store, and attach builds the linked HR
 * rows.
 */
package kd.sihc.soefam.formplugin.web.filingspersonmg.list;

import static kd.sihc.soefam.formplugin.web.filingspersonmg.FilPersonMgTestData.filing;
import static kd.sihc.soefam.formplugin.web.filingspersonmg.FilPersonMgTestData.named;
import static kd.sihc.soefam.formplugin.web.filingspersonmg.FilPersonMgTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The columns that the filing person list fills from the HR services, and its record links.
 */
class FilPersonMgListColumnsTest {

    @BeforeEach
    void clearStore() {
        Store.clear();
    }

    /**
     * Saves one row of the entity and links it to owner. The link goes in the employee field when
     * owner is an hrpi_employee and in the person field otherwise. The varargs hold extra
     * field/value pairs in order, so they must come in pairs because each loop step reads more[i +
     * 1].
     */
    private static void attach(String entity, DynamicObject owner, String field, Object value, String... more) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set(owner.getDynamicObjectType().getName().equals("hrpi_employee") ? "employee" : "person", owner);
        row.set(field, value);
        for (int i = 0; i < more.length; i += 2) {
            row.set(more[i], more[i + 1]);
        }
        save(row);
    }

    @Test
    void rankGradeIdNumberPoliticalStatusAndCadreTypeComeFromTheHrServices() {
        // The filing record supplies the person and employee objects that every HR row below
        // points back to.
        DynamicObject record = filing("张三", "B", "1");
        DynamicObject person = record.getDynamicObject("person");
        DynamicObject employee = record.getDynamicObject("employee");
        DynamicObject jobRel = BusinessDataServiceHelper.newDynamicObject("hrpi_empjobrel");
        jobRel.set("employee", employee);
        jobRel.set("joblevel", named("hbjm_joblevelhr", "七级"));
        jobRel.set("jobgrade", named("hbjm_jobgradehr", "三等"));
        save(jobRel);
        attach("hrpi_percre", person, "credentialstype", named("hbss_credentialstype", "护照"), "number", "E1234");
        // Two credentials are stored for the same person: a passport first, then a type saved with
        // id 1010. The idno assertion expects the 1010 row's number rather than the first stored
        // one.
        DynamicObject idCard = BusinessDataServiceHelper.newDynamicObject("hbss_credentialstype");
        idCard.set("id", 1010L);
        idCard.set("name", "身份证");
        save(idCard);
        attach("hrpi_percre", person, "credentialstype", idCard, "number", "110101199001011234");
        attach("hrpi_perregion", person, "politicalstatus", named("hbss_politicalstatus", "中共党员"));
        attach("hrpi_empcadre", employee, "cadretype", named("hrpi_cadretype", "处级干部"));

        // Only one filing exists, so packaged row 0 is that record.
        ListView list = Host.openList("soefam_filpermanlarfil");
        Map<String, Object> row = list.getPackagedRows().get(0);
        assertEquals("七级", row.get("rank"));
        assertEquals("三等", row.get("grade"));
        assertEquals("110101199001011234", row.get("idno"));
        assertEquals("中共党员", row.get("politicalstatus.name"));
        assertEquals("处级干部", row.get("cadrefile.cadrecategory.name"));
        // The first list column is also expected to be fixed.
        assertTrue(list.getListColumns().get(0).isFixed());
    }

    @Test
    void aRecordThatNoLongerExistsSaysSoWhenItsLinkIsClicked() {
        filing("张三", "B", "1");
        DynamicObject gone = filing("李四", "B", "1");
        ListView list = Host.openList("soefam_filpermanlarfil");
        // The record is deleted after the list is opened, so list row 1 still shows it while the
        // stored entity is gone.
        Store.delete("soefam_filpermanage", gone.getPkValue());

        // Clicking the stale row opens nothing and posts the error tip. Row 0 still exists, so its
        // link opens the soefam_filpermanage form.
        assertNull(Host.clickHyperLink(list, 1, "person.name"));
        assertEquals("error: 数据已不存在，请刷新页面。", list.getNotifications().get(0));
        assertEquals("soefam_filpermanage", Host.clickHyperLink(list, 0, "person.name").getMeta().getId());
    }
}
