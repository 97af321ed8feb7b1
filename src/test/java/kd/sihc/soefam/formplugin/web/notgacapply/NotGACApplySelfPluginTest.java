/*
 * Tests the self-service list and form, where the signed-in user is the applicant. The list shows
 * the user's own bills and refuses a new one while one is in progress. A new bill takes its number
 * from a stored code rule, and the number comes back when the bill is closed unsaved. Save and
 * submit apply the in-progress rule again.
 */
package kd.sihc.soefam.formplugin.web.notgacapply;

import kd.sihc.soefam.formplugin.StoreData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.sihc.soefam.formplugin.web.proutbapply.Applicants;

/**
 * The self-service list and form.
 */
class NotGACApplySelfPluginTest {

    private DynamicObject depEmp;

    @BeforeEach
    void setUp() {
        Applicants.reset();
        depEmp = Applicants.depEmp("张三");
    }

    @Test
    void theListShowsTheUsersOwnApplicationsAndRefusesANewOneWhileOneIsInProgress() {
        // There is only another person's bill and no user is signed in. The list is empty, and new
        // fails with the error that person information could not be read.
        Applicants.bill(Applicants.depEmp("李四"), "A-001", "A", "A");
        ListView list = Host.openList("soefam_notgacapply_self");
        assertEquals(0, list.getRows().size());
        assertFalse(list.invokeOperation("new").isSuccess());
        assertEquals("error: 获取人员信息异常，请联系管理员。", list.getNotifications().get(0));

        // After sign-in, a bill made with C and the B-001 bill do not block new.
        Applicants.signIn(7L, depEmp);
        Applicants.bill(depEmp, "A-002", "C", "A");
        Applicants.bill(depEmp, "B-001", "A");
        assertTrue(list.invokeOperation("new").isSuccess());
        // A bill made with A does block. The user now has three bills but two rows are expected.
        // The new error sits at index 1 because the earlier one stays at index 0.
        Applicants.bill(depEmp, "A-003", "A", "A");
        list.refresh();

        assertEquals(2, list.getRows().size());
        assertFalse(list.invokeOperation("new").isSuccess());
        assertEquals("error: 您当前已有进行中的不出国（境）申请单“A-003”，不能再次发起申请。", list.getNotifications().get(1));
    }

    @Test
    void aNewBillTakesTheUserAndANumberThatClosingUnsavedGivesBack() {
        // Prefix NG, length 4 and serial 1 give the first number NG0001.
        StoreData.save("bos_coderule", "entity", "soefam_notgacapply", "prefix", "NG", "length", 4, "serial", 1L);
        Applicants.signIn(7L, depEmp);

        FormView view = Host.openBill("soefam_notgacapply_self", null);
        assertEquals("NG0001", view.getModel().getValue("billno"));
        assertEquals("张三", view.getModel().getValue("name"));
        // Closing without saving returns NG0001, so the next new bill gets it again. After a save,
        // the following bill moves on to NG0002.
        assertTrue(Host.closeByUser(view));

        view = Host.openBill("soefam_notgacapply_self", null);
        assertEquals("NG0001", view.getModel().getValue("billno"));
        view.invokeOperation("save");
        assertTrue(Host.closeByUser(view));
        assertEquals("NG0002", Host.openBill("soefam_notgacapply_self", null).getModel().getValue("billno"));
    }

    @Test
    void saveAndSubmitAreRefusedWhileAnotherApplicationIsInProgress() {
        Applicants.signIn(7L, depEmp);
        FormView view = Host.openBill("soefam_notgacapply_self", null);
        // The first save and submit succeed because no other bill is in progress yet.
        Object pk = view.invokeOperation("save").getSuccessPkIds().get(0);
        assertTrue(view.invokeOperation("submit").isSuccess());

        // A second bill made with B now blocks the same bill's submit. The stored row still
        // carries applyformtype A.
        Applicants.bill(depEmp, "A-009", "B", "A");
        assertFalse(view.invokeOperation("submit").isSuccess());
        assertEquals("error: 您当前已有进行中的不出国（境）申请单“A-009”，不能再次发起申请。", view.getNotifications().get(0));
        assertEquals("A", Store.load("soefam_faapplication", pk).getString("applyformtype"));
    }
}
