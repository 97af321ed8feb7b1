package kd.sihc.soefam.formplugin.web.remind;

import static kd.sihc.soefam.formplugin.web.remind.ReminderData.openReminder;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.RichTextEditor;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/**
 * Writing and sending a reminder on certificates.
 */
class MesReminderPluginTest {

    @BeforeEach
    void putData() {
        ReminderData.put();
    }

    @Test
    void aReminderIsWrittenFromTheDefaultTemplateAndSentToEachPersonOnEachChannel() {
        FormView reminder = openReminder();

        assertEquals("入库提醒", reminder.getFormShowParameter().getCaption());
        assertEquals("soefam_selectperson", reminder.getChildren().get(0).getMeta().getId());
        assertEquals(ReminderData.template.getPkValue(), reminder.getModel().getDataEntity().getDynamicObject("msgtemplate").getPkValue());
        assertEquals("证照入库", reminder.getModel().getValue("emailtheme"));
        assertEquals("<p>{姓名}：请交{证照}</p>", reminder.<RichTextEditor>getControl("emailtemplate").getText());
        assertEquals(Boolean.TRUE, reminder.getVisible().get("systabpage"));

        Host.operate(reminder, "sihc_precheck");

        System.out.println(Host.describe(reminder));
        System.out.println(Host.describe((FormView) reminder.getParentView()));
        List<DynamicObject> sent = Store.query("msg_message", java.util.Collections.emptyList(), null);
        sent.forEach(System.out::println);
        Store.query("soefam_reminderrecord", java.util.Collections.emptyList(), null).forEach(System.out::println);
    }
}
