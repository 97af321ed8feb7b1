/*
 * Drives the mobile edit page soefam_notgacself_m, its view page soefam_notgacselfview_m and
 * soefam_notgac_m through the test host and store. Each test resets the applicants, creates one
 * employee and signs user 1 in as that employee, so a bill opened without a pk belongs to that
 * person. The tests follow the page flow: the permission check on open, the business-type and
 * receiving-method toggles on the edit page, save opening the view page, and the view page's
 * modify, submit and delete leading to an edit or feedback page. Each page an operation opens is
 * found as the last child of the view that opened it.
 */
package kd.sihc.soefam.formplugin.mobile.notgacapply;

import kd.sihc.soefam.formplugin.StoreData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.sihc.soefam.formplugin.web.proutbapply.Applicants;

/**
 * The mobile edit and view pages.
 */
class NotGACApplyMobPluginTest {

    private DynamicObject depEmp;

    @BeforeEach
    void setUp() {
        Applicants.reset();
        depEmp = Applicants.depEmp("张三");
        Applicants.signIn(1L, depEmp);
    }

    /**
     * Pages opened by operations are appended to the children, so the newest one is the last
     * entry. This throws on a view that has no children.
     */
    private static FormView lastChild(FormView view) {
        return view.getChildren().get(view.getChildren().size() - 1);
    }

    @Test
    void openingNeedsViewPermissionOnTheSelfServiceForm() {
        // A denied view right for user 1 on the self-service form soefam_notgacapply_self blocks
        // the mobile form, so opening it returns null instead of a view.
        StoreData.save("perm_grant", "user", 1L, "entity", "soefam_notgacapply_self", "permitem", "47150e89000000ac", "allow", false);
        assertNull(Host.openMobileBill("soefam_notgac_m", null));
    }

    @Test
    void mailPickupBeforeAnyPersonIsChosenLeavesTheContactFieldsEmpty() {
        // User 2 has no employee signed in, so depemp stays empty. Receiving method 1 still shows
        // the mail address block, but there is no person to copy a recipient from.
        RequestContext.get().setCurrUserId(2L);
        FormView view = Host.openMobileBill("soefam_notgac_m", null);
        assertNull(view.getModel().getValue("depemp"));
        Host.setValue(view, "certrecmethod", "1");
        assertTrue(view.getVisible().get("mailaddressflex"));
        assertNull(view.getModel().getValue("recipient"));
    }

    @Test
    void theEditPageShowsMaterialsBusinessFieldsAndReceivingMethodThenSaveOpensTheViewAndSubmitShowsSuccess() {
        // Two templates of material type 2, the first optional and the second required. The card
        // rows follow this saving order, and only the required row shows its attachment field.
        StoreData.save("soefam_famaterialtpl", "name", "情况说明", "type", "2", "ismustupload", "0");
        StoreData.save("soefam_famaterialtpl", "name", "单位证明", "type", "2", "ismustupload", "1");
        StoreData.save("hrpi_percontact", "person", depEmp.getDynamicObject("person"), "address", "北京市海淀区");
        FormView view = Host.openMobileBill("soefam_notgacself_m", null);
        assertEquals("张三", view.getModel().getValue("name"));
        assertTrue(view.getVisible().get("baseinfoflex"));
        CardEntry cards = view.getControl("famaterialentity");
        assertFalse(cards.isChildVisible(0, "famaterialatt"));
        assertTrue(cards.isChildVisible(1, "famaterialatt"));
        assertTrue(view.getVisible().get("famaterialentityflex"));

        // Business type 1 shows the visa process rows and hides the apply reason. With receiving
        // method 1, the mail address is then filled from the person's contact record.
        Host.setValue(view, "businesstype", "1");
        assertTrue(view.getVisible().get("visaprocessentityflex"));
        assertFalse(view.getVisible().get("applyreasonflex"));
        Host.setValue(view, "certrecmethod", "1");
        assertTrue(view.getVisible().get("mailaddressflex"));
        assertEquals("北京市海淀区", view.getModel().getValue("mailaddress"));
        // Going back to type 0 hides the mail block and clears the address that was filled, so a
        // value copied for type 1 does not stay on the bill.
        Host.setValue(view, "businesstype", "0");
        assertFalse(view.getVisible().get("mailaddressflex"));
        assertNull(view.getModel().getValue("mailaddress"));
        assertTrue(view.getVisible().get("applyreasonflex"));

        Object pk = view.invokeOperation("save").getSuccessPkIds().get(0);
        FormView viewPage = lastChild(view);
        assertEquals("soefam_notgacselfview_m", viewPage.getMeta().getId());
        assertEquals(pk, viewPage.getModel().getValue("id"));
        // Opening the edit form again without a pk loads the bill just saved instead of starting a
        // new one.
        assertEquals(pk, Host.openMobileBill("soefam_notgacself_m", null).getModel().getValue("id"));

        view.invokeOperation("submit");
        assertEquals("不出国（境）申请已提交，请耐心等待审批结果。", lastChild(view).<Label>getControl("prompt").getText());
    }

    @Test
    void theViewPageKeepsCheckedVisaRowsOpensTheEditPageSubmitsAndDeletes() {
        DynamicObject bill = Applicants.bill(depEmp, "A-001", "A", "A");
        // Of the two visa rows, only the checked row is expected on the view page, so the page
        // filters rows on ischecked.
        bill.getDynamicObjectCollection("visaprocessentity").addNew().set("ischecked", Boolean.FALSE);
        bill.getDynamicObjectCollection("visaprocessentity").addNew().set("ischecked", Boolean.TRUE);
        Store.save(bill);
        FormView viewPage = Host.openMobileBill("soefam_notgacselfview_m", bill.getPkValue());
        assertEquals(1, viewPage.getModel().getEntryRowCount("visaprocessentity"));
        assertTrue((Boolean) viewPage.getModel().getEntryEntity("visaprocessentity").get(0).get("ischecked"));

        // domodify reopens the same bill on the edit form in EDIT status as the view page's newest
        // child.
        viewPage.invokeOperation("domodify");
        FormView edit = lastChild(viewPage);
        assertEquals("soefam_notgacself_m", edit.getMeta().getId());
        assertEquals(OperationStatus.EDIT, edit.getFormShowParameter().getStatus());
        assertEquals("A-001", edit.getModel().getValue("billno"));

        // Submit and delete each end on a feedback page as the last child, and delete also removes
        // the bill from the store.
        viewPage.invokeOperation("submit");
        assertTrue(lastChild(viewPage).getVisible().get("successimage"));
        viewPage.invokeOperation("delete");
        assertNull(Store.load("soefam_faapplication", bill.getPkValue()));
        assertEquals("您的不出国（境）申请已成功删除。", lastChild(viewPage).<Label>getControl("prompt").getText());
    }
}
