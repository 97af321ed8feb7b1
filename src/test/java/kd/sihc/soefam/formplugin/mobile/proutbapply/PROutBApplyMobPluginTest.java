/*
 * Drives the mobile edit page soefam_proutbself_m and its view page soefam_proutbselfview_m
 * through the test host and store. Each test starts from reset applicants, with one employee and
 * user 1 signed in as that employee. Opening the edit page without a pk checks the view right,
 * then either shows the user's existing bill, refuses because of another in-progress bill, or
 * starts a new one. The tests then follow save, submit, the person page, modify and delete,
 * finding each opened page as the last child.
 */
package kd.sihc.soefam.formplugin.mobile.proutbapply;

import kd.sihc.soefam.formplugin.StoreData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.sihc.soefam.formplugin.web.proutbapply.Applicants;

/**
 * The mobile edit and view pages.
 */
class PROutBApplyMobPluginTest {

    private DynamicObject depEmp;

    @BeforeEach
    void setUp() {
        Applicants.reset();
        depEmp = Applicants.depEmp("张三");
        Applicants.signIn(1L, depEmp);
    }

    private static FormView lastChild(FormView view) {
        return view.getChildren().get(view.getChildren().size() - 1);
    }

    @Test
    void openingNeedsViewPermissionOnTheSelfServiceForm() {
        // A denied view right for user 1 on soefam_proutbapply_self makes opening the mobile edit
        // form return null.
        StoreData.save("perm_grant", "user", 1L, "entity", "soefam_proutbapply_self", "permitem", "47150e89000000ac", "allow", false);
        assertNull(Host.openMobileBill("soefam_proutbself_m", null));
    }

    @Test
    void theUsersOwnDraftOpensInViewAndAnotherInProgressApplicationShowsTheFailure() {
        // The signed-in user's own draft opens on the edit form in VIEW status, and the view page
        // is pushed on top of it.
        DynamicObject draft = Applicants.bill(depEmp, "B-001", "A");
        FormView view = Host.openMobileBill("soefam_proutbself_m", null);
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        assertEquals("B-001", view.getModel().getValue("billno"));
        assertEquals("soefam_proutbselfview_m", lastChild(view).getMeta().getId());

        // Once the creator is user 2, the same bill counts as someone else's in-progress
        // application. Opening then ends on a failure feedback whose prompt quotes that bill's
        // number.
        draft.set("creator", 2L);
        Store.save(draft);
        view = Host.openMobileBill("soefam_proutbself_m", null);
        FormView feedback = lastChild(view);
        assertEquals("soefam_applyfeedback_m", feedback.getMeta().getId());
        assertTrue(feedback.getVisible().get("failimage"));
        assertEquals("您当前已有进行中的因私出国（境）申请单“B-001”，不能再次发起申请。", feedback.<Label>getControl("prompt").getText());
    }

    @Test
    void saveOpensTheViewPageAndSubmitShowsSuccess() {
        FormView view = Host.openMobileBill("soefam_proutbself_m", null);
        assertEquals("张三", view.getModel().getValue("name"));

        Object pk = view.invokeOperation("save").getSuccessPkIds().get(0);
        FormView viewPage = lastChild(view);
        assertEquals("soefam_proutbselfview_m", viewPage.getMeta().getId());
        assertEquals(pk, viewPage.getModel().getValue("id"));
        // A second open without a pk returns the saved bill rather than a new one.
        assertEquals(pk, Host.openMobileBill("soefam_proutbself_m", null).getModel().getValue("id"));

        view.invokeOperation("submit");
        assertTrue(lastChild(view).getVisible().get("successimage"));
        // Submit is checked both on the page, through the success image, and in the store, where
        // the bill's audit status becomes B.
        assertEquals("B", Store.load("soefam_faapplication", pk).getString("auditstatus"));
    }

    @Test
    void theViewPageOpensThePersonPageTheEditPageAndDeletes() {
        DynamicObject bill = Applicants.bill(depEmp, "B-001", "A");
        FormView viewPage = Host.openMobileBill("soefam_proutbselfview_m", bill.getPkValue());

        // Clicking the person name block opens the person page for the bill's applicant as the
        // newest child.
        Host.click(viewPage, "personnameflex");
        assertEquals("张三", lastChild(viewPage).<Label>getControl("name").getText());

        // This view page uses the modify_mob operation, not domodify. It reopens the same bill on
        // the edit form in EDIT status.
        viewPage.invokeOperation("modify_mob");
        FormView edit = lastChild(viewPage);
        assertEquals("soefam_proutbself_m", edit.getMeta().getId());
        assertEquals(OperationStatus.EDIT, edit.getFormShowParameter().getStatus());
        assertEquals("B-001", edit.getModel().getValue("billno"));

        // Delete removes the bill from the store and ends on a feedback page whose prompt confirms
        // the deletion.
        viewPage.invokeOperation("delete");
        assertNull(Store.load("soefam_faapplication", bill.getPkValue()));
        assertEquals("您的因私出国（境）申请已成功删除。", lastChild(viewPage).<Label>getControl("prompt").getText());
    }
}
