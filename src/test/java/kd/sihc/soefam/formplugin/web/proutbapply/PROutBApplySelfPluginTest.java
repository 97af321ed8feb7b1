/*
 * Checks the self-service list and form of private travel applications against the signed-in user.
 * Applicants.signIn ties a user id to the applicant's person. Before sign-in the list is empty and
 * a new bill is refused. The second test checks that a new bill takes its number from the code
 * rule, and that closing it unsaved hands the number back.
 */
package kd.sihc.soefam.formplugin.web.proutbapply;

import kd.sihc.soefam.formplugin.StoreData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * The self-service list and form.
 */
class PROutBApplySelfPluginTest {

    private DynamicObject depEmp;

    @BeforeEach
    void setUp() {
        Applicants.reset();
        depEmp = Applicants.depEmp("张三");
    }

    @Test
    void theListShowsTheUsersOwnApplicationsAndRefusesANewOneWhileOneIsInProgress() {
        // A bill of another person, which the user's list must not show.
        Applicants.bill(Applicants.depEmp("李四"), "B-001", "A");
        ListView list = Host.openList("soefam_proutbapply_self");
        assertEquals(0, list.getRows().size());
        assertFalse(list.invokeOperation("new").isSuccess());
        // reset sets user 1, which has no hrpi_employee row, so new fails with this error.
        assertEquals("error: 获取人员信息异常，请联系管理员。", list.getNotifications().get(0));

        Applicants.signIn(7L, depEmp);
        // A bill with processstatus C lets new succeed. The later bill with A blocks it, and the
        // refusal names B-003.
        Applicants.bill(depEmp, "B-002", "C");
        assertTrue(list.invokeOperation("new").isSuccess());
        Applicants.bill(depEmp, "B-003", "A");
        list.refresh();

        assertEquals(2, list.getRows().size());
        assertFalse(list.invokeOperation("new").isSuccess());
        assertEquals("error: 您当前已有进行中的因私出国（境）申请单“B-003”，不能再次发起申请。", list.getNotifications().get(1));
    }

    @Test
    void aNewBillTakesTheUserAndANumberThatClosingUnsavedGivesBack() {
        StoreData.save("bos_coderule", "entity", "soefam_proutbapply", "prefix", "PR", "length", 4, "serial", 1L);
        Applicants.signIn(7L, depEmp);

        FormView view = Host.openBill("soefam_proutbapply_self", null);
        assertEquals("PR0001", view.getModel().getValue("billno"));
        assertEquals("张三", view.getModel().getValue("name"));
        // Closing without saving returns PR0001, so the next new bill gets the same number again.
        assertTrue(Host.closeByUser(view));

        view = Host.openBill("soefam_proutbapply_self", null);
        assertEquals("PR0001", view.getModel().getValue("billno"));
        view.invokeOperation("save");
        assertTrue(Host.closeByUser(view));
        // After a save the number is used up, so the next new bill gets PR0002.
        assertEquals("PR0002", Host.openBill("soefam_proutbapply_self", null).getModel().getValue("billno"));
    }
}
