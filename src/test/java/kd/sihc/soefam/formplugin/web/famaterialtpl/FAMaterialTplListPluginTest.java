/*
 * Checks the material template list plugin against stored templates and attachment records. The
 * viewattachment operation column labels and previews each template's first attachment, and delete
 * refuses templates that application bills still reference. Every test starts from a cleared store
 * holding T1 with two attachments and T2 with none, listed in that order.
 */
package kd.sihc.soefam.formplugin.web.famaterialtpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

class FAMaterialTplListPluginTest {

    private DynamicObject withAttachments;

    private DynamicObject withoutAttachments;

    @BeforeEach
    void putTemplatesInTheStore() {
        Store.clear();
        withAttachments = template("T1");
        withoutAttachments = template("T2");
        attach(withAttachments, "passport.pdf");
        attach(withAttachments, "visa.pdf");
    }

    /**
     * Saves a template with only its number; the id assigned by the save is what attach later
     * links to.
     */
    private static DynamicObject template(String number) {
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("soefam_famaterialtpl");
        template.set("number", number);
        SaveServiceHelper.save(new DynamicObject[]{template});
        return template;
    }

    /**
     * An attachment is tied to a template by the form id, the template id as a string, and the
     * materialattachment key; the list finds attachments through these three values.
     */
    private static void attach(DynamicObject template, String name) {
        DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject(AttachmentServiceHelper.ENTITY);
        attachment.set("formid", "soefam_famaterialtpl");
        attachment.set("interid", template.getString("id"));
        attachment.set("attachkey", "materialattachment");
        attachment.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{attachment});
    }

    /**
     * Reads the locale name of the first operation item in a row's viewattachment cell; the cast
     * is unchecked because the packaged cell holds a list of items.
     */
    @SuppressWarnings("unchecked")
    private static String label(ListView list, int row) {
        return ((List<OperationColItem>) list.getPackagedRows().get(row).get("viewattachment")).get(0).getOperationName().getLocaleValue();
    }

    @Test
    void attachmentColumnShowsTheFirstAttachmentNameOrNothing() {
        ListView list = Host.openList("soefam_famaterialtpl");

        // T1 shows its first saved attachment, while T2, having none, shows a single space.
        assertEquals("passport.pdf", label(list, 0));
        assertEquals(" ", label(list, 1));
    }

    @Test
    void viewAttachmentPreviewsItOrSaysTheDataIsGone() {
        ListView list = Host.openList("soefam_famaterialtpl");

        Host.clickOperationColumn(list, 0, "viewattachment");
        assertEquals("passport.pdf", list.getPreviewedAttachments().get(0).get("name"));

        // T2 has nothing to preview: no preview is added, and an error asks for a page refresh.
        Host.clickOperationColumn(list, 1, "viewattachment");
        assertEquals(1, list.getPreviewedAttachments().size());
        assertEquals("error: 数据已不存在，请刷新页面。", list.getNotifications().get(0));
    }

    @Test
    void refusedDeleteNamesTheReferencingApplicationAsForeignAffairsApplication() {
        // T1 is referenced from a soefam_proutbapply bill and T3 from a soefam_onbusabroad bill,
        // while T2 is referenced by none.
        DynamicObject onBusTemplate = template("T3");
        for (String formId : new String[]{"soefam_proutbapply", "soefam_onbusabroad"}) {
            DynamicObject application = BusinessDataServiceHelper.newDynamicObject(formId);
            application.getDynamicObjectCollection("famaterialentity").addNew()
                    .set("famaterialtpl", "soefam_proutbapply".equals(formId) ? withAttachments : onBusTemplate);
            SaveServiceHelper.save(new DynamicObject[]{application});
        }
        ListView list = Host.openList("soefam_famaterialtpl");

        // Deleting all three removes only T2; each refusal names the referencing bill as 外事申请
        // whichever form holds it, never with 因私, and two rows remain.
        Host.selectRows(list, 0, 1, 2);
        list.invokeOperation("delete");

        assertEquals("error: “T1”已被“外事申请”引用，不能删除。", list.getNotifications().get(0));
        assertEquals("error: “T3”已被“外事申请”引用，不能删除。", list.getNotifications().get(1));
        assertNotNull(Store.load("soefam_famaterialtpl", withAttachments.getPkValue()));
        assertNull(Store.load("soefam_famaterialtpl", withoutAttachments.getPkValue()));
        assertFalse(list.getNotifications().get(0).contains("因私"));
        assertTrue(list.getRows().size() == 2);
    }
}
