/*
 * Drives print preview for the private travel application form and for the preview built into the
 * soefam_faapplication bill, using templates stored in bas_manageprinttpl. setUp stores one bill,
 * and template() stores an enabled template with a default flag. The first test walks several
 * cases on one open bill. With no template there is a tip, one non-default template opens a
 * preview page, and one default template runs printpreview. Two templates run selecttplprint, and
 * the audit table view follows the default template. The other tests cover the cases where no
 * default exists.
 */
package kd.sihc.soefam.formplugin.web.previewbill;

import kd.sihc.soefam.formplugin.StoreData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.IFrame;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.sihc.soefam.formplugin.web.proutbapply.Applicants;

/**
 * Print preview of an application: choosing the template, the preview page and the bill's own preview.
 */
class PrintPreviewTest {

    /**
     * The full notification text, including its tip: prefix, that is expected when no usable
     * template is found.
     */
    private static final String NO_TEMPLATE = "tip: 没有设置打印模板，请在“基础服务云>公共设置>打印配置>维护打印模板”中进行设置。";

    /**
     * Primary key of the bill that each setUp stores again after the store is reset.
     */
    private Object billId;

    @BeforeEach
    void setUp() {
        Applicants.reset();
        billId = Applicants.bill(Applicants.depEmp("张三"), "B-001", "A").getPkValue();
    }

    /**
     * Stores an enabled template for the form. isDefault is "1" for the default and "0" otherwise,
     * the same values the tests later set by hand.
     */
    private static DynamicObject template(String formId, String name, String isDefault) {
        return StoreData.save("bas_manageprinttpl", "billformid", formId, "name", name, "enable", "1", "isdefault", isDefault);
    }

    /**
     * The URL loaded into the iframeap control, which carries the template id as tplid and the
     * bill id as pkids.
     */
    private static String src(FormView view) {
        return view.<IFrame>getControl("iframeap").getSrc();
    }

    /**
     * The operation the view ran most recently, used to see which path the preview button took.
     */
    private static String lastOperation(FormView view) {
        return view.getOperations().get(view.getOperations().size() - 1);
    }

    @Test
    void printPreviewSelectsPreviewsOrOpensThePreviewPageByTheTemplates() {
        FormView bill = Host.openBill("soefam_proutbapply", billId);
        bill.invokeOperation("donothing_printpriview");
        // Notifications build up over the test, so the last entry is the one checked.
        assertEquals(NO_TEMPLATE, bill.getNotifications().get(bill.getNotifications().size() - 1));

        DynamicObject first = template("soefam_proutbapply", "申请表", "0");
        bill.invokeOperation("donothing_printpriview");
        // With one enabled template that is not default, a preview page opens as the first child,
        // pointing at that template.
        FormView preview = bill.getChildren().get(0);
        assertEquals("soefam_printpreview", preview.getMeta().getId());
        assertEquals("/print/preview?tplid=" + first.getPkValue() + "&pkids=" + billId, src(preview));

        // Once that single template is the default, the button runs printpreview instead of
        // opening another child.
        first.set("isdefault", "1");
        Store.save(first);
        bill.invokeOperation("donothing_printpriview");
        assertEquals("printpreview", lastOperation(bill));

        // With a second template the button offers template selection, even though the first one
        // is still default, and the child count stays 1.
        DynamicObject second = template("soefam_proutbapply", "审核表", "0");
        bill.invokeOperation("donothing_printpriview");
        assertEquals("selecttplprint", lastOperation(bill));
        assertEquals(1, bill.getChildren().size());

        first.set("isdefault", "0");
        second.set("isdefault", "1");
        Store.save(first);
        Store.save(second);
        // The audit table view uses the default template, which is now the second one, and opens
        // as the second child.
        bill.invokeOperation("audittableview");
        FormView auditView = bill.getChildren().get(1);
        assertEquals("审核表视图", auditView.getFormShowParameter().getCaption());
        assertEquals("/print/preview?tplid=" + second.getPkValue() + "&pkids=" + billId, src(auditView));
    }

    @Test
    void theAuditTableViewWithoutADefaultTemplateOnlyTellsSo() {
        // An enabled template exists but none is default, so the audit table view opens nothing
        // and only shows the tip.
        template("soefam_proutbapply", "申请表", "0");
        FormView bill = Host.openBill("soefam_proutbapply", billId);

        bill.invokeOperation("audittableview");

        assertTrue(bill.getChildren().isEmpty());
        assertEquals(NO_TEMPLATE, bill.getNotifications().get(bill.getNotifications().size() - 1));
    }

    @Test
    void theBillPreviewLoadsTheDefaultTemplateIntoItsFrameOrTellsThereIsNone() {
        // This bill's preview is filled when the bill opens. With no template, the frame stays
        // empty and the tip is the first notification.
        FormView none = Host.openBill("soefam_faapplication", billId);
        assertNull(src(none));
        assertEquals(NO_TEMPLATE, none.getNotifications().get(0));

        template("soefam_faapplication", "申请表", "0");
        // Of two templates, the frame loads the default one, and no notification is raised.
        DynamicObject chosen = template("soefam_faapplication", "审核表", "1");
        FormView bill = Host.openBill("soefam_faapplication", billId);
        assertEquals("/print/preview?tplid=" + chosen.getPkValue() + "&pkids=" + billId, src(bill));
        assertTrue(bill.getNotifications().isEmpty());
    }
}
