/*
 * Drives the reminder form opened by ReminderData.openReminder over the data that ReminderData.put
 * stores before each test. The first test checks that the form fills from the default template. It
 * also checks that sihc_precheck sends one message per receiver and channel and writes reminder
 * records under one batch id. The second test switches to an SMS-only template, inserts variables
 * with label clicks and checks the preview cache. The third collects validation and permission
 * refusals, then sets every certificate to stockstatus B so sending stores nothing.
 */
package kd.sihc.soefam.formplugin.web.remind;

import static kd.sihc.soefam.formplugin.web.remind.ReminderData.openReminder;
import static kd.sihc.soefam.formplugin.StoreData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.control.RichTextEditor;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * Writing and sending a reminder on certificates.
 */
class MesReminderPluginTest {

    @BeforeEach
    void putData() {
        ReminderData.put();
    }

    /**
     * All rows of the entity, with no filter.
     */
    private static List<DynamicObject> stored(String entity) {
        return Store.query(entity, Collections.emptyList(), null);
    }

    @Test
    void aReminderIsWrittenFromTheDefaultTemplateAndSentToEachPersonOnEachChannel() {
        FormView reminder = openReminder();

        assertEquals("入库提醒", reminder.getFormShowParameter().getCaption());
        // Opening the reminder also opens the person selector as its first child.
        assertEquals("soefam_selectperson", reminder.getChildren().get(0).getMeta().getId());
        assertEquals(ReminderData.template.getPkValue(), reminder.getModel().getDataEntity().getDynamicObject("msgtemplate").getPkValue());
        assertEquals("证照入库", reminder.getModel().getValue("emailtheme"));
        assertEquals("<p>{姓名}：请交{证照}</p>", reminder.<RichTextEditor>getControl("emailtemplate").getText());
        assertEquals(Boolean.TRUE, reminder.getVisible().get("systabpage"));

        // Sending runs through the sihc_precheck operation, and success is reported on the parent
        // view.
        Host.operate(reminder, "sihc_precheck");

        assertTrue(((FormView) reminder.getParentView()).getNotifications().contains("success: 操作成功。"));
        List<DynamicObject> sent = stored("msg_message");
        // Three messages: one to an email address, one to a phone number and one to a user id, in
        // that order.
        assertEquals(Arrays.asList("zhang@example.com", "13800000000", 2L), sent.stream().map(m -> m.get("receiver")).collect(Collectors.toList()));
        // In the second message, the name and certificate variables are replaced, with the
        // certificate names joined by 、.
        assertEquals("张三请交护照、港澳通行证", sent.get(1).get("content"));
        List<DynamicObject> records = stored("soefam_reminderrecord");
        // The nine records all share one msgbatchid.
        assertEquals(9, records.size());
        assertEquals(1, records.stream().map(r -> r.get("msgbatchid")).distinct().count());
        // Every record for li has sendstatus "0".
        assertEquals("0", records.stream().filter(r -> r.get("bizobj").equals(ReminderData.li.getPkValue()))
                .map(r -> r.getString("sendstatus")).distinct().collect(Collectors.joining()));
    }

    @Test
    void anotherTemplateFillsTheReminderItsLabelsInsertVariablesAndThePreviewFillsThemForTheFirstPerson() {
        // A second template with the same scene and org as the default, but sendchannel "1," only.
        // The F7 picker is expected to list T1 and then T2.
        DynamicObject smsOnly = save("soebs_msgtemplate", "number", "T2", "usescene", ReminderData.template.get("usescene"),
                "createorg", ReminderData.template.get("createorg"), "sendchannel", "1,", "smstemplate", "{姓名}您好");
        FormView reminder = openReminder();
        ListView picker = (ListView) Host.clickF7(reminder, "msgtemplate");
        assertEquals(Arrays.asList("T1", "T2"), picker.getRows().stream().map(r -> r.get("number")).collect(Collectors.toList()));

        Host.setValue(reminder, "msgtemplate", smsOnly.getPkValue());
        assertEquals("{姓名}您好", reminder.getModel().getValue("smstemplate"));
        // Because this template's channels leave out email, the email flag turns off and the email
        // tab is hidden.
        assertEquals(Boolean.FALSE, reminder.getModel().getValue("email"));
        assertEquals(Boolean.FALSE, reminder.getVisible().get("ematabpage"));
        // The SMS variable labels are added to smsvarflex as control metadata, and the first key
        // is labelsms_pername.
        List<?> labels = (List<?>) reminder.getControlMetadata().get("smsvarflex").get("items");
        assertEquals("labelsms_pername", ((Map<?, ?>) labels.get(0)).get("key"));
        // Each label click appends its variable to the template of the channel in its key: sms,
        // sys, or the email rich text.
        Host.click(reminder, "labelsms_certname");
        assertEquals("{姓名}您好{证照}", reminder.getModel().getValue("smstemplate"));
        Host.click(reminder, "labelsys_certname");
        assertEquals("{证照}", reminder.getModel().getValue("systemplate"));
        Host.click(reminder, "labelemail_pername");
        assertEquals("{姓名}", reminder.<RichTextEditor>getControl("emailtemplate").getText());

        // The preview fills the variables for the first person and puts the result in the
        // cache_soebs_msgtemplate app cache. pagenumber names the tab to show.
        Host.click(reminder, "previewlbl");
        IAppCache preview = AppCache.get("cache_soebs_msgtemplate");
        assertEquals("张三您好护照、港澳通行证", preview.get("smstemplate", String.class));
        assertEquals("ematabpage", preview.get("pagenumber", String.class));
        assertEquals("soebs_msgtemplatepreview", reminder.getChildren().get(reminder.getChildren().size() - 1).getMeta().getId());
    }

    @Test
    void nothingIsSentWithoutAChannelWithAnEmptyOrTooLongBodyOrARefusedRightAndTheOpenerHearsWhenNoCertificateIsLeft() {
        FormView reminder = openReminder();
        // Each broken case runs the operation once. The notifications build up in order: empty SMS
        // body, 451 characters against a 450 limit, 10001 against 10000, then no channel.
        Host.setValue(reminder, "smstemplate", "");
        Host.setValue(reminder, "systemplate", null);
        Host.operate(reminder, "sihc_precheck");
        Host.setValue(reminder, "smstemplate", StringUtils.repeat("字", 451));
        Host.operate(reminder, "sihc_precheck");
        Host.setValue(reminder, "smstemplate", "短信");
        reminder.<RichTextEditor>getControl("emailtemplate").setText(StringUtils.repeat("字", 10001));
        Host.operate(reminder, "sihc_precheck");
        reminder.<RichTextEditor>getControl("emailtemplate").setText("邮件");
        for (String channel : Arrays.asList("email", "sms", "sys")) {
            Host.setValue(reminder, channel, Boolean.FALSE);
        }
        Host.operate(reminder, "sihc_precheck");
        assertEquals(Arrays.asList("tip: 请按要求填写“正文（2）”。", "error: 短信模板内容限制在450个字符内。",
                "error: 邮件模板内容不能超过10000个字符。", "tip: 请按要求填写“通知方式”。"), reminder.getNotifications());

        Host.setValue(reminder, "sms", Boolean.TRUE);
        // A denied grant on instoreremin for the sender refuses the send.
        save("perm_grant", "user", ReminderData.SENDER, "entity", "soefam_certificate", "permitem", "instoreremin", "allow", false);
        Host.operate(reminder, "sihc_precheck");
        assertTrue(reminder.getNotifications().contains("error: 无“instoreremin”操作的权限。"));

        // The store is reset and filled again, so the denial row and earlier sends are gone.
        Store.clear();
        ReminderData.put();
        reminder = openReminder();
        for (DynamicObject certificate : stored("soefam_certificate")) {
            // With every certificate at stockstatus B there is nothing to remind. The parent hears
            // the failure, and no message or record is stored.
            certificate.set("stockstatus", "B");
            Store.save(certificate);
        }
        Host.operate(reminder, "sihc_precheck");
        assertTrue(((FormView) reminder.getParentView()).getNotifications().contains("error: 操作失败，数据可能已被其他人处理。"));
        assertTrue(stored("msg_message").isEmpty());
        assertTrue(stored("soefam_reminderrecord").isEmpty());
    }
}
