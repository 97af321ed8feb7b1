/*
 * Drives the not-going-abroad application form through the host harness. Choosing the applicant
 * fills the name, the materials entry, the visa-process rows and the ID number. An applicant with
 * a bill in progress is refused, and switching applicants blanks the old applicant's details. An
 * ID number is checked as it is typed, and closing asks for confirmation only after some header
 * edits. setUp stores one applicant with an ID credential and two visa-process steps for every
 * test.
 */
package kd.sihc.soefam.formplugin.web.notgacapply;

import kd.sihc.soefam.formplugin.StoreData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.sihc.soefam.formplugin.web.proutbapply.Applicants;

class NotGACApplyPluginTest {

    private DynamicObject depEmp;

    @BeforeEach
    void setUp() {
        Applicants.reset();
        depEmp = Applicants.depEmp("张三");
        // The ID credential stored here is what the form is expected to copy into idno once the
        // business type is set.
        StoreData.save("hrpi_percre", "person", depEmp.getDynamicObject("person"), "number", "11010519491231002X",
                "credentialstype", StoreData.save("hbss_credentialstype", "id", 1010L, "name", "身份证"));
        // The steps are stored with 02 first and 01 second, yet the form is expected to list 递交材料
        // (number 01) as the first row.
        StoreData.save("soefam_visaprocess", "number", "02", "name", "面签");
        StoreData.save("soefam_visaprocess", "number", "01", "name", "递交材料");
    }

    @Test
    void fillingInAnApplicationFillsThePersonMaterialsVisaRowsAndIdNumberAndSavesIt() {
        // Two templates exist but only one material row is expected, the one stored with type 2;
        // the type 1 template is left out of this form.
        StoreData.save("soefam_famaterialtpl", "name", "情况说明", "type", "2");
        StoreData.save("soefam_famaterialtpl", "name", "护照复印件", "type", "1");
        FormView view = Host.openBill("soefam_notgacapply", null);
        // The insight tab is hidden on a new, unsaved bill.
        assertFalse(view.getVisible().get("insighttab"));

        Host.setValue(view, "depemp", depEmp.getPkValue());
        assertEquals("张三", view.getModel().getValue("name"));
        assertEquals(1, view.getModel().getEntryRowCount("famaterialentity"));
        assertEquals("情况说明", view.getModel().getEntryEntity("famaterialentity").get(0).getString("famaterialtpl.name"));

        Host.setValue(view, "applyreason", "办理银行业务");
        Host.setValue(view, "mailaddress", "北京市海淀区");
        // After business type 1 the test expects two visa rows and the credential's ID number to
        // be filled. The reason and mailing address set just before come back null.
        Host.setValue(view, "businesstype", "1");
        assertEquals("递交材料", view.getModel().getEntryEntity("visaprocessentity").get(0).getString("visaprocess.name"));
        assertEquals(2, view.getModel().getEntryRowCount("visaprocessentity"));
        assertEquals("11010519491231002X", view.getModel().getValue("idno"));
        assertNull(view.getModel().getValue("applyreason"));
        assertNull(view.getModel().getValue("mailaddress"));

        // The form saves into the shared soefam_faapplication entity and marks the row with
        // applyformtype A. On reopening, the caption ends with the applicant's name.
        Object pk = view.invokeOperation("save").getSuccessPkIds().get(0);
        assertEquals("A", Store.load("soefam_faapplication", pk).getString("applyformtype"));
        assertEquals("不出国（境）申请-张三", Host.openBill("soefam_notgacapply", pk).getFormShowParameter().getCaption());
    }

    @Test
    void aPersonWithANotGoingAbroadApplicationInProgressIsRefused() {
        // Neither the B-001 bill nor a bill made with C counts as in progress, so the first choice
        // of applicant is accepted.
        Applicants.bill(depEmp, "B-001", "A");
        Applicants.bill(depEmp, "A-001", "C", "A");
        FormView view = Host.openBill("soefam_notgacapply", null);
        Host.setValue(view, "depemp", depEmp.getPkValue());
        assertEquals("张三", view.getModel().getValue("name"));

        // A bill made with B does count. The applicant is cleared and set again so that the check
        // runs once more, now with this bill present.
        Applicants.bill(depEmp, "A-002", "B", "A");
        Host.setValue(view, "depemp", null);
        Host.setValue(view, "depemp", depEmp.getPkValue());

        // The refusal names the blocking bill number, and depemp is blanked so the form is not
        // left holding a refused applicant.
        assertEquals("error: 张三当前已有进行中的不出国（境）申请单“A-002”，不能再次发起申请。", view.getNotifications().get(0));
        assertNull(view.getModel().getValue("depemp"));
    }

    @Test
    void switchingTheApplicantClearsThePreviousApplicantsIdNumberAndMailingDetails() {
        FormView view = Host.openBill("soefam_notgacapply", null);
        Host.setValue(view, "depemp", depEmp.getPkValue());
        Host.setValue(view, "idno", "11010519491231002X");
        Host.setValue(view, "certrecmethod", "2");
        Host.setValue(view, "subrecipient", "王五");
        Host.setValue(view, "mailaddress", "北京市海淀区");

        // Changing to a different applicant refills the name and blanks idno, subrecipient and
        // mailaddress, which all belonged to the previous person.
        Host.setValue(view, "depemp", Applicants.depEmp("李四").getPkValue());

        assertEquals("李四", view.getModel().getValue("name"));
        assertNull(view.getModel().getValue("idno"));
        assertNull(view.getModel().getValue("subrecipient"));
        assertNull(view.getModel().getValue("mailaddress"));
    }

    @Test
    void aWrongIdNumberIsRefusedAndCleared() {
        FormView view = Host.openBill("soefam_notgacapply", null);
        // This value is refused and blanked. It differs from the accepted value below only in its
        // last character.
        Host.setValue(view, "idno", "110105194912310021");
        assertEquals("error: 证件号码“110105194912310021”格式不正确，请重新填写。", view.getNotifications().get(0));
        assertNull(view.getModel().getValue("idno"));

        Host.setValue(view, "idno", "11010519491231002X");
        // The notification count stays at one, which shows the accepted value raised no second
        // error.
        assertEquals(1, view.getNotifications().size());
        assertEquals("11010519491231002X", view.getModel().getValue("idno"));
    }

    @Test
    void closingAsksOnlyAboutTheUsersOwnHeaderFields() {
        // The stored bill has business type 0 and one unticked visa row. Ticking that row's box is
        // an entry edit, and closing afterwards is expected to go through without a prompt.
        DynamicObject bill = Applicants.bill(depEmp, "A-001", "A", "A");
        bill.set("businesstype", "0");
        bill.getDynamicObjectCollection("visaprocessentity").addNew().set("ischecked", Boolean.FALSE);
        Store.save(bill);
        FormView view = Host.openBill("soefam_notgacapply", bill.getPkValue());
        view.getModel().setValue("ischecked", Boolean.TRUE, 0);
        assertTrue(Host.closeByUser(view));

        view = Host.openBill("soefam_notgacapply", bill.getPkValue());
        // Editing the header reason under business type 0 blocks the close and raises a confirm
        // prompt.
        Host.setValue(view, "applyreason", "办理银行业务");
        assertFalse(Host.closeByUser(view));
        assertTrue(view.getNotifications().get(0).startsWith("confirm: "));

        // Under business type 1 the reopened bill shows two visa rows, and the same kind of reason
        // edit closes without a prompt.
        bill.set("businesstype", "1");
        Store.save(bill);
        view = Host.openBill("soefam_notgacapply", bill.getPkValue());
        assertEquals(2, view.getModel().getEntryRowCount("visaprocessentity"));
        Host.setValue(view, "applyreason", "办理签证");
        assertTrue(Host.closeByUser(view));
    }
}
