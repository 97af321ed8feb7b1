/*
 * Exercises the official business abroad task application form and its list. Visitors are picked
 * from a system list, with a warning for anyone who already has a trip in progress. The visitor
 * count and the trip days are derived from the entries and dates. Unsubmit and termination respect
 * a modify lock held through the self-service form. The insight tab builds folding cards for
 * certificate handling, list hyperlinks refuse locked records, and marking or removing an
 * attachment is mirrored to the other form's copy. setUp creates the two people the tests share.
 */
package kd.sihc.soefam.formplugin.web.onbusabroadapply;

import kd.sihc.soefam.formplugin.StoreData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.sihc.soefam.formplugin.web.proutbapply.Applicants;

class OnBusAbroadPluginTest {

    private DynamicObject zhang;

    private DynamicObject li;

    @BeforeEach
    void setUp() {
        Applicants.reset();
        zhang = Applicants.depEmp("张三");
        li = Applicants.depEmp("李四");
    }

    @Test
    void fillingInAnApplicationAddsVisitorsWarnsOfTripsInProgressAndCountsThem() throws ParseException {
        StoreData.save("soefam_famaterialtpl", "name", "任务批件", "type", "0");
        StoreData.save("soefam_famaterialtpl", "name", "护照复印件", "type", "1");
        // This bill gives the second person a trip in progress, which is expected to trigger the
        // warning when that person is picked below.
        OnBusData.bill("soefam_onbusabroad", "C-001", "B", li);
        // With no user signed in, a new bill hides its content panel.
        assertFalse(Host.openBill("soefam_onbusabroad", null).getVisible().get("contentflex"));
        // A new bill takes the org of the user's own job, so its content shows.
        zhang.set("org", StoreData.save("haos_adminorghr", "name", "外事办"));
        Store.save(zhang);
        Applicants.signIn(1L, zhang);
        FormView view = Host.openBill("soefam_onbusabroad", null);
        assertTrue(view.getVisible().get("contentflex"));
        // Only the type 0 template is expected in the materials entry, so there is one row.
        assertEquals("任务批件", view.getModel().getEntryEntity("famaterialentity").get(0).getString("famaterialtpl.name"));
        assertEquals(1, view.getModel().getEntryRowCount("famaterialentity"));

        // The button opens a picker list as the form's first child. Picking rows 0 and 1 gives two
        // system visitors, with the second person at index 1, and the warning names their
        // in-progress bill C-001.
        Host.click(view, "btn_sysin");
        Host.pick((ListView) view.getChildren().get(0), 0, 1);
        assertEquals("李四", view.getModel().getEntryEntity("vispersonentity").get(1).getString("visperson.name"));
        assertEquals("error: 李四“C-001”已有进行中的因公出国（境）任务申请单。", view.getNotifications().get(0));
        assertEquals(2, view.getModel().getValue("visitcounum"));

        // An added outside-visitor row with no name yet leaves the count at 2.
        view.invokeOperation("newentry");
        assertEquals(2, view.getModel().getValue("visitcounum"));
        view.getModel().setValue("outname", "Tom", 0);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // A back date two days after the leave date gives 3 days, so both the first and the last
        // day are counted.
        Host.setValue(view, "planleavedate", day.parse("2024-05-01"));
        Host.setValue(view, "planbackdate", day.parse("2024-05-03"));
        assertEquals(3L, view.getModel().getValue("visitdays"));

        // Deleting with no outside row selected only raises a tip.
        Host.click(view, "sysoutdel");
        assertEquals("tip: 请选择要执行的数据。", view.getNotifications().get(1));
        // Deleting a system visitor first asks for confirmation. After Yes, the second person
        // moves up to row 0.
        Host.selectEntryRows(view, "vispersonentity", 0);
        Host.click(view, "sysindel");
        assertEquals("confirm: 删除该记录后，将无法恢复，确定删除？", view.getNotifications().get(2));
        Host.answerConfirm(view, MessageBoxResult.Yes);
        assertEquals("李四", view.getModel().getEntryEntity("vispersonentity").get(0).getString("visperson.name"));
        // The count stays 2: one system visitor is left, and the outside row now has a name.
        assertEquals(2, view.getModel().getValue("visitcounum"));

        // Saving marks the shared row with applyformtype C. The reopened bill is expected to keep
        // a single material row and to show applicantinfo collapsed.
        Object pk = view.invokeOperation("save").getSuccessPkIds().get(0);
        assertEquals("C", Store.load("soefam_faapplication", pk).getString("applyformtype"));
        FormView reopened = Host.openBill("soefam_onbusabroad", pk);
        assertEquals(1, reopened.getModel().getEntryRowCount("famaterialentity"));
        assertTrue(reopened.<Container>getControl("applicantinfo").isCollapse());
    }

    @Test
    void unsubmitAndTerminationAreRefusedWhileTheOtherFormHoldsAModifyLockElseTerminationTerminatesTheBill() {
        DynamicObject bill = OnBusData.bill("soefam_onbusabroad", "C-001", "B", zhang);
        // The lock is held through the self-service form by the third user.
        DynamicObject lock = OnBusData.lock("soefam_onbusabroad_self", bill, "王五");
        FormView view = Host.openBill("soefam_onbusabroad", bill.getPkValue());

        // Unsubmit and termination are both refused. Each refusal adds an error, so the second one
        // sits at index 1.
        assertFalse(view.invokeOperation("unsubmit").isSuccess());
        assertFalse(view.invokeOperation("donothing_termination").isSuccess());
        assertEquals("error: 王五正在PC端编辑该记录，请稍后再试。", view.getNotifications().get(1));
        // The self-service form can still unsubmit, because the lock is its own. The refused
        // termination left the admin view with no dialog.
        view.close();
        FormView self = Host.openBill("soefam_onbusabroad_self", bill.getPkValue());
        assertTrue(self.invokeOperation("unsubmit").isSuccess());
        assertTrue(view.getChildren().isEmpty());
        self.close();

        // With the lock gone, termination opens a confirm dialog as a child view. Confirming it
        // sets processstatus to D and hides the submit button.
        Store.delete("bos_datamutex", lock.getPkValue());
        view.invokeOperation("donothing_termination");
        view.getChildren().get(0).invokeOperation("confirm");
        assertEquals("D", Store.load("soefam_faapplication", bill.getPkValue()).getString("processstatus"));
        assertFalse(view.getVisible().get("bar_submit"));

        // A bill made with C is refused with a tip that only bills pending submission or in
        // approval can be terminated.
        FormView completed = Host.openBill("soefam_onbusabroad", OnBusData.bill("soefam_onbusabroad", "C-002", "C", zhang).getPkValue());
        completed.invokeOperation("donothing_termination");
        assertEquals("tip: 只可终止流程状态=待提交申请/申请审批中的单据。", completed.getNotifications().get(0));
        // On an unsaved bill, termination opens no dialog, and the new bill is preset with
        // applyformtype C.
        FormView unsaved = Host.openBill("soefam_onbusabroad", null);
        unsaved.invokeOperation("donothing_termination");
        assertTrue(completed.getChildren().isEmpty() && unsaved.getChildren().isEmpty());
        assertEquals("C", unsaved.getModel().getValue("applyformtype"));
    }

    @Test
    void theInsightTabEmbedsACardPerHandlingRegionThatFolds() {
        DynamicObject bill = OnBusData.bill("soefam_onbusabroad", "C-001", "B", zhang);
        // The certificate belongs to the first person through a filing record, and the lend-out
        // registration ties it to the bill through faid.
        DynamicObject certificate = StoreData.save("soefam_certificate", "concerttype", StoreData.save("soefam_concerttype", "name", "护照"),
                "filperson", StoreData.save("soefam_filpermanage", "person", zhang.getDynamicObject("person")));
        StoreData.save("soefam_certlentoutreg", "faid", bill.getPkValue(), "certificate", certificate, "registerstate", "1");
        FormView view = Host.openBill("soefam_onbusabroad", bill.getPkValue());
        // The caption appends the bill's group name.
        assertEquals("因公出国（境）任务申请-访欧代表团", view.getFormShowParameter().getCaption());

        // Selecting the tab embeds a layout view with two region cards, lending first and
        // returning second.
        Host.selectTab(view, "audtabap", "insighttab");
        FormView layout = view.getChildren().get(0);
        assertEquals(2, layout.getChildren().size());
        FormView lent = layout.getChildren().get(0);
        assertEquals("证件借出", lent.<Label>getControl("lab_title").getText());
        // The lending region shows its content and holds one card for the registered certificate.
        // Register state 1 is shown as 已完成.
        assertTrue(lent.getVisible().get("panel_content"));
        FormView card = lent.getChildren().get(0);
        assertEquals("张三", card.<Label>getControl("personname").getText());
        assertEquals("护照", card.<Label>getControl("certname").getText());
        assertEquals("已完成", card.<Label>getControl("statename").getText());
        FormView returned = layout.getChildren().get(1);
        // The returning region has no registrations, so its content is hidden and it holds no
        // cards.
        assertFalse(returned.getVisible().get("panel_content"));
        assertTrue(returned.getChildren().isEmpty());

        // certup folds the certificate info and shows certdown, and certdown unfolds it again.
        Host.click(lent, "certup");
        assertFalse(lent.getVisible().get("flex_certinfo"));
        assertTrue(lent.getVisible().get("certdown"));
        Host.click(lent, "certdown");
        assertTrue(lent.getVisible().get("flex_certinfo"));
        assertFalse(lent.getVisible().get("certdown"));
    }

    @Test
    void aRecordOpenForEditingInTheOtherFormDoesNotOpenFromTheListsGroupName() {
        DynamicObject bill = OnBusData.bill("soefam_onbusabroad", "C-001", "B", zhang);
        Applicants.bill(zhang, "B-001", "A");
        // User 1 is stored so that the lock error can name them. The self-service view opened next
        // is expected to take the modify lock for that user.
        StoreData.save("bos_user", "id", 1L, "name", "王五");
        FormView other = Host.openBill("soefam_onbusabroad_self", bill.getPkValue());
        ListView list = Host.openList("soefam_onbusabroad");
        // The list shows only the C-001 bill and leaves out B-001.
        assertEquals(1, list.getRows().size());

        assertNull(Host.clickHyperLink(list, 0, "groupname"));
        assertEquals("error: 王五正在PC端编辑该记录，请稍后再试。", list.getNotifications().get(0));
        // Closing the other form releases the lock, and the same hyperlink then opens the bill.
        other.close();
        assertEquals("C-001", Host.clickHyperLink(list, 0, "groupname").getModel().getValue("billno"));
    }

    @Test
    void markingOrRemovingAnAttachmentDoesTheSameToItsTwin() {
        // Both attachment rows share the bill id. They differ in formid, one for the admin form
        // and one for the self-service form.
        String pk = OnBusData.bill("soefam_onbusabroad_self", "C-001", "A", zhang).getPkValue().toString();
        StoreData.save("bos_attachment", "id", "a1", "formid", "soefam_onbusabroad", "interid", pk, "attachkey", "attachmentpanel");
        StoreData.save("bos_attachment", "id", "a1-other", "formid", "soefam_onbusabroad_self", "interid", pk, "attachkey", "attachmentpanel");
        FormView view = Host.openBill("soefam_onbusabroad_self", Long.valueOf(pk));

        // A mark set on the self-service copy is expected to appear as the description of the
        // admin copy.
        Host.markAttachment(view, "attachmentpanel", "a1-other", "任务批件");
        assertEquals("任务批件", Store.load("bos_attachment", "a1").getString("description"));

        // Removing one copy deletes both rows.
        Host.removeAttachment(view, "attachmentpanel", "a1-other");
        assertNull(Store.load("bos_attachment", "a1-other"));
        assertNull(Store.load("bos_attachment", "a1"));
    }
}
