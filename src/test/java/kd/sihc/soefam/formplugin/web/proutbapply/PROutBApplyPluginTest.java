/*
 * Exercises the staff form for private travel applications. Choosing the applicant fills person,
 * contact and material data, and the receiving method fills or clears mailing details. The tests
 * also cover saving, closing, submitting and paired attachments. setUp stores one applicant with
 * region, contact and file-management rows that the form reads when depemp is set. Each test opens
 * a new or stored bill, changes it through Host, then checks the model, visibility, notifications
 * or the store.
 */
package kd.sihc.soefam.formplugin.web.proutbapply;

import kd.sihc.soefam.formplugin.StoreData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class PROutBApplyPluginTest {

    /**
     * Applicant job stored in setUp and shared by every test.
     */
    private DynamicObject depEmp;

    @BeforeEach
    void setUp() {
        Applicants.reset();
        depEmp = Applicants.depEmp("张三");
        DynamicObject person = depEmp.getDynamicObject("person");
        StoreData.save("hrpi_perregion", "person", person, "politicalstatus", "群众", "nativeplace", "北京");
        StoreData.save("hrpi_percontact", "person", person, "address", "北京市海淀区", "phone", "13800000000");
        // File-management row whose org is expected in admorg.name once depemp is set.
        StoreData.save("soefam_filpermanage", "person", person, "org", StoreData.save("haos_adminorghr", "name", "外事办"));
    }

    @Test
    void fillingInAnApplicationFillsThePersonContactAndMaterialsAndSavesIt() {
        // Two material templates with types "1" and "0". The single material row expected later
        // carries the type "1" template's attachment.
        DynamicObject passport = StoreData.save("soefam_famaterialtpl", "name", "护照复印件", "type", "1");
        StoreData.save("soefam_famaterialtpl", "name", "公务材料", "type", "0");
        // The attachment is tied to the template by the template's primary key as a string. Its
        // name and url are what the material row and the download click should show.
        StoreData.save("bos_attachment", "id", "tpl1", "formid", "soefam_famaterialtpl", "interid", passport.getPkValue().toString(),
                "attachkey", "materialattachment", "name", "护照模板.docx", "url", "/files/tpl1");
        // Code rule with prefix PR, length 4 and serial 1, which yields PR0001, the number quoted
        // in the refusal below.
        StoreData.save("bos_coderule", "entity", "soefam_proutbapply", "prefix", "PR", "length", 4, "serial", 1L);
        FormView view = Host.openBill("soefam_proutbapply", null);
        // insighttab is hidden on a new bill.
        assertFalse(view.getVisible().get("insighttab"));

        Host.setValue(view, "depemp", depEmp.getPkValue());
        assertEquals("张三", view.getModel().getValue("name"));
        assertEquals("群众", view.getModel().getValue("politicalstatus"));
        assertEquals("外事办", view.getModel().getDataEntity().getString("admorg.name"));
        assertEquals(1, view.getModel().getEntryRowCount("famaterialentity"));
        assertEquals("护照模板.docx", view.getModel().getValue("downloadtpl", 0));
        Host.cellClick(view, "famaterialentity", "downloadtpl", 0);
        assertEquals("/files/tpl1", view.getDownloads().get(0));

        // Method "1" fills recipient and mailing address from the person and contact rows, and
        // method "2" clears the address again.
        Host.setValue(view, "certrecmethod", "1");
        assertEquals("张三", view.getModel().getValue("recipient"));
        assertEquals("北京市海淀区", view.getModel().getValue("mailaddress"));
        Host.setValue(view, "certrecmethod", "2");
        assertNull(view.getModel().getValue("mailaddress"));

        // The form saves into soefam_faapplication, so the stored bill is loaded from that entity.
        Object pk = view.invokeOperation("save").getSuccessPkIds().get(0);
        assertEquals("张三", Store.load("soefam_faapplication", pk).getString("person.name"));
        assertEquals("因私出国（境）申请-张三", Host.openBill("soefam_proutbapply", pk).getFormShowParameter().getCaption());
        // Choosing the same applicant on a second new bill is refused, and the message names the
        // saved bill's number PR0001.
        FormView second = Host.openBill("soefam_proutbapply", null);
        Host.setValue(second, "depemp", depEmp.getPkValue());
        assertEquals("error: 张三当前已有进行中的因私出国（境）申请单“PR0001”，不能再次发起申请。", second.getNotifications().get(0));
        ListView list = Host.openList("soefam_proutbapply");
        Host.selectRows(list, 0);
        list.invokeOperation("submit");
        // Submitting the selected list row leaves one stored bill and moves both auditstatus and
        // processstatus to B.
        assertEquals(1, Store.query("soefam_faapplication", Collections.emptyList(), null).size());
        assertEquals("B", Store.load("soefam_faapplication", pk).getString("auditstatus"));
        assertEquals("B", Store.load("soefam_faapplication", pk).getString("processstatus"));
    }

    @Test
    void switchingTheApplicantClearsTheReceivingMethodAndThePreviousApplicantsMailingDetails() {
        FormView view = Host.openBill("soefam_proutbapply", null);
        Host.setValue(view, "depemp", depEmp.getPkValue());
        Host.setValue(view, "certrecmethod", "1");
        assertEquals("北京市海淀区", view.getModel().getValue("mailaddress"));

        // Switching to another applicant fills the new name and clears certrecmethod, mailaddress
        // and recipient from the previous one.
        Host.setValue(view, "depemp", Applicants.depEmp("李四").getPkValue());

        assertEquals("李四", view.getModel().getValue("name"));
        assertNull(view.getModel().getValue("certrecmethod"));
        assertNull(view.getModel().getValue("mailaddress"));
        assertNull(view.getModel().getValue("recipient"));
    }

    @Test
    void aPersonWithAnApplicationInProgressIsRefused() {
        // A bill with processstatus C does not block the applicant, so the name still fills.
        Applicants.bill(depEmp, "B-001", "C");
        FormView view = Host.openBill("soefam_proutbapply", null);
        Host.setValue(view, "depemp", depEmp.getPkValue());
        assertEquals("张三", view.getModel().getValue("name"));

        // A bill with a null processstatus does block. depemp is cleared and set again so the form
        // handles the applicant anew with B-002 in the store.
        Applicants.bill(depEmp, "B-002", null);
        Host.setValue(view, "depemp", null);
        Host.setValue(view, "depemp", depEmp.getPkValue());

        assertEquals("error: 张三当前已有进行中的因私出国（境）申请单“B-002”，不能再次发起申请。", view.getNotifications().get(0));
        // On refusal the form also empties depemp.
        assertNull(view.getModel().getValue("depemp"));
    }

    @Test
    void closingDoesNotAskAboutPersonFieldsButAboutTheUsersOwn() {
        DynamicObject bill = Applicants.bill(depEmp, "B-001", "A");
        FormView view = Host.openBill("soefam_proutbapply", bill.getPkValue());
        assertEquals("张三", view.getModel().getValue("name"));
        // Values filled from the person do not count as user edits, so closing goes through
        // without a prompt.
        assertTrue(Host.closeByUser(view));

        view = Host.openBill("soefam_proutbapply", bill.getPkValue());
        Host.setValue(view, "applyreason", "探亲");
        // A reason typed by the user stops the close and raises a confirm: notification.
        assertFalse(Host.closeByUser(view));
        assertTrue(view.getNotifications().get(0).startsWith("confirm: "));
    }

    @Test
    void aTerminatedApplicationCannotBeSubmitted() {
        // processstatus D hides bar_submit, and C leaves it visible.
        assertFalse(Host.openBill("soefam_proutbapply", Applicants.bill(depEmp, "B-001", "D").getPkValue()).getVisible().get("bar_submit"));
        assertTrue(Host.openBill("soefam_proutbapply", Applicants.bill(depEmp, "B-002", "C").getPkValue()).getVisible().get("bar_submit"));
    }

    @Test
    void markingOrRemovingAnAttachmentDoesTheSameToItsTwin() {
        DynamicObject bill = Applicants.bill(depEmp, "B-001", "A");
        String pk = bill.getPkValue().toString();
        // Twin attachments under the same bill key, one on each form, both on attachmentpanel.
        StoreData.save("bos_attachment", "id", "a1", "formid", "soefam_proutbapply", "interid", pk, "attachkey", "attachmentpanel");
        StoreData.save("bos_attachment", "id", "a1-other", "formid", "soefam_proutbapply_self", "interid", pk, "attachkey", "attachmentpanel");
        FormView view = Host.openBill("soefam_proutbapply", bill.getPkValue());

        // Marking a1 copies its description onto the twin stored under the other form.
        Host.markAttachment(view, "attachmentpanel", "a1", "护照首页");
        assertEquals("护照首页", Store.load("bos_attachment", "a1-other").getString("description"));

        // Removing a1 deletes both it and its twin.
        Host.removeAttachment(view, "attachmentpanel", "a1");
        assertNull(Store.load("bos_attachment", "a1"));
        assertNull(Store.load("bos_attachment", "a1-other"));
    }
}
