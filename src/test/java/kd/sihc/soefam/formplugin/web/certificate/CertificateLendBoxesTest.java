/*
 * Checks the lend, end-of-custody and return boxes, in which each row links a certificate to a
 * travel application. Setup stores two passports and two applications: a type C one for a third
 * person, saved first, and a type B one for zhang's holder, saved second. It also saves one lend
 * record per application for zhang, the private one last. The tests check which application each
 * row picks at open and the single-select picker behind relevancyapply. They also check batch
 * filling of the selected rows, the pageSource parameter, and the OK and sihc_precheck paths
 * against the licence and permission checks.
 */
package kd.sihc.soefam.formplugin.web.certificate;

import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.cell;
import static kd.sihc.soefam.formplugin.StoreData.date;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.deny;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.openBox;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.passport;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.person;
import static kd.sihc.soefam.formplugin.StoreData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * The lend, end-of-custody and return boxes.
 */
class CertificateLendBoxesTest {

    /**
     * Passport with two lend records; its row is expected to carry the newest one's application.
     */
    private DynamicObject zhang;

    /**
     * Passport with no lend record, so its row keeps an empty faid.
     */
    private DynamicObject li;

    /**
     * Type C application for another person; the picker lists it first.
     */
    private DynamicObject publicTrip;

    /**
     * Type B application whose applicant is zhang's holder; rows expect it because its lend record
     * is the newer one.
     */
    private DynamicObject privateTrip;

    @BeforeEach
    void putCertificatesAndApplicationsInTheStore() {
        Store.clear();
        zhang = passport(person("张三"), "B", "C1", "1");
        li = passport(person("李四"), "B", "C2", "1");
        publicTrip = save("soefam_faapplication", "applyformtype", "C", "person", person("王五"));
        privateTrip = save("soefam_faapplication", "applyformtype", "B", "person", zhang.get("filperson.person"));
        // The order of these two saves decides which lend record is newest; swapping them would
        // make rows expect publicTrip.
        save("soefam_certlentoutreg", "certificate", zhang, "faid", publicTrip.getLong("id"));
        save("soefam_certlentoutreg", "certificate", zhang, "faid", privateTrip.getLong("id"));
    }

    @Test
    void lendRowsTakeTheNewestApplicationAndRelevancyApplyPicksAnother() {
        // li is passed first, yet row 0 is expected to hold zhang's data, so row order does not
        // follow the argument order here.
        FormView box = openBox("soefam_certlentoutregbox", li, zhang);
        assertEquals(2, box.getModel().getEntryRowCount("entryentity"));
        assertEquals(privateTrip.getLong("id"), cell(box, "faid", 0));
        // The row shows the application type's display text, and the receiver defaults to the
        // applicant's name.
        assertEquals("因私出国（境）申请单", cell(box, "relevancyapply", 0));
        assertEquals("张三", cell(box, "receiver", 0));
        assertNull(cell(box, "faid", 1));

        Host.selectEntryRows(box, "entryentity", 0);
        Host.click(box, "relevancyapply");
        // The picker is the box's first child view. It is a single-select list of
        // soefam_faapplication holding both stored applications.
        ListView picker = (ListView) box.getChildren().get(0);
        assertEquals("soefam_faapplication", picker.getBillFormId());
        assertFalse(((ListShowParameter) picker.getFormShowParameter()).isMultiSelect());
        assertEquals(2, picker.getRows().size());

        // Picking picker row 0 (publicTrip) replaces faid and type, and sets receiver to its
        // applicant as a LocaleString.
        Host.pick(picker, 0);
        assertEquals(publicTrip.getLong("id"), cell(box, "faid", 0));
        assertEquals("C", cell(box, "applyformtype", 0));
        assertEquals("王五", ((LocaleString) cell(box, "receiver", 0)).getLocaleValue());
    }

    @Test
    void endCustodyRowsTakeTheNewestApplicationAndItsPick() {
        // The end-of-custody box uses the same newest-lend rule and the same picker.
        FormView box = openBox("soefam_certoverregbox", zhang);
        assertEquals(privateTrip.getLong("id"), cell(box, "faid", 0));

        Host.selectEntryRows(box, "entryentity", 0);
        Host.click(box, "relevancyapply");
        Host.pick((ListView) box.getChildren().get(0), 0);
        assertEquals(publicTrip.getLong("id"), cell(box, "faid", 0));
        assertEquals("C", cell(box, "applyformtype", 0));
    }

    @Test
    void returnRowsTakeTheNewestReturnRegistrationAndBatchFillsReturnDateAndGoAbroad() {
        // A return registration for publicTrip. Return rows follow it, not the newer lend record
        // that points at privateTrip.
        save("soefam_certreturnreg", "certificate", zhang, "faid", publicTrip.getLong("id"));
        FormView box = openBox("soefam_certreturnregbox", zhang, li);
        assertEquals(publicTrip.getLong("id"), cell(box, "faid", 0));
        assertEquals("因公出国（境）申请单", cell(box, "relevancyapply", 0));

        // Only row 1 is selected, so the batch writes there alone and row 0's return date stays
        // null.
        Host.selectEntryRows(box, "entryentity", 1);
        FormView popup = Host.showTips(box, "batch");
        Host.setValue(popup, "returndate", date("2025-04-01"));
        Host.setValue(popup, "goabroad", "1");
        Host.click(popup, "btnok");
        assertEquals(date("2025-04-01"), cell(box, "returndate", 1));
        assertEquals("1", cell(box, "goabroad", 1));
        assertNull(cell(box, "returndate", 0));
    }

    @Test
    void lendBatchFillsTheSelectedRowsAndPageSourceOneHidesAddAndDeleteLines() {
        FormView box = openBox("soefam_certlentoutregbox", zhang, li);
        Host.selectEntryRows(box, "entryentity", 0, 1);
        FormView popup = Host.showTips(box, "batch");
        Host.setValue(popup, "lenddate", date("2025-03-01"));
        Host.setValue(popup, "receiver", "赵六");
        Host.click(popup, "btnok");
        assertEquals(date("2025-03-01"), cell(box, "lenddate", 1));
        assertEquals("赵六", cell(box, "receiver", 0));
        assertNull(box.getVisible().get("addline"));

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soefam_certlentoutregbox");
        // The box reads the certificate ids to show from the idList custom parameter.
        parameter.setCustomParam("idList", Arrays.asList(zhang.getLong("id")));
        parameter.setCustomParam("pageSource", "1");
        FormView fromList = Host.open(parameter, null);
        assertEquals(Boolean.FALSE, fromList.getVisible().get("addline"));
        assertEquals(Boolean.FALSE, fromList.getVisible().get("deleteline"));
    }

    @Test
    void okIsRefusedByTheLicenceServiceInTheLendAndReturnBoxes() {
        // In both boxes btnok is refused by the licence service for the two persons. The box stays
        // open with both rows.
        for (String formId : Arrays.asList("soefam_certlentoutregbox", "soefam_certreturnregbox")) {
            FormView box = openBox(formId, zhang, li);
            Host.click(box, "btnok");
            assertEquals(Arrays.asList("error: 应用“soefam”没有可用的许可，无法为2个人员生效。"), box.getNotifications());
            assertFalse(box.isClosed());
            assertEquals(2, box.getModel().getEntryRowCount("entryentity"));
        }
    }

    @Test
    void precheckConfirmsWithTheLendRightAndDropsEveryCertificateWithoutIt() {
        FormView box = openBox("soefam_certlentoutregbox", zhang);
        // With the lend right, precheck closes the box and returns the saved lend record ids. The
        // record is registered (state 1) with the newest application and the applicant as
        // receiver, and the certificate's manage status becomes C.
        Host.operate(box, "sihc_precheck");
        assertTrue(box.isClosed());
        DynamicObject lent = Store.load("soefam_certlentoutreg", ((List<?>) box.getReturnData()).get(0));
        assertEquals(Arrays.asList("1", privateTrip.getPkValue(), "张三"), Arrays.asList(lent.get("registerstate"), lent.get("faid"), lent.get("receiver")));
        assertEquals("C", Store.load("soefam_certificate", zhang.getPkValue()).get("managestatus"));

        // After regloan is denied, every certificate lacking it is removed from the box. Here that
        // leaves 0 rows, with an error naming holder and certificate type.
        deny("regloan");
        FormView denied = openBox("soefam_certlentoutregbox", zhang, li);
        Host.operate(denied, "sihc_precheck");
        assertFalse(denied.isClosed());
        assertEquals(0, denied.getModel().getEntryRowCount("entryentity"));
        assertEquals("error: 张三 护照：无“regloan”操作的权限。", denied.getNotifications().get(0));
    }

    @Test
    void precheckConfirmsTheReturnOfThePendingReturnRegistration() {
        // A pending return registration (state 0). Precheck confirms this record rather than
        // creating a new one: the return data is its id in brackets, the state becomes 1, the
        // row's return date is copied and the manage status goes back to A.
        DynamicObject pending = save("soefam_certreturnreg", "certificate", zhang, "faid", publicTrip.getLong("id"), "registerstate", "0");
        FormView box = openBox("soefam_certreturnregbox", zhang);
        box.getModel().setValue("returndate", date("2025-04-01"), 0);
        Host.operate(box, "sihc_precheck");

        assertEquals("[" + pending.getPkValue() + "]", box.getReturnData());
        DynamicObject returned = Store.load("soefam_certreturnreg", pending.getPkValue());
        assertEquals(Arrays.asList("1", date("2025-04-01")), Arrays.asList(returned.get("registerstate"), returned.get("returndate")));
        assertEquals("A", Store.load("soefam_certificate", zhang.getPkValue()).get("managestatus"));
    }
}
