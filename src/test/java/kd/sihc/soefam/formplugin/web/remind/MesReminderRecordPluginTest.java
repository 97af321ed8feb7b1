/*
 * Checks the reminder history opened from the remindercount link in the certificate list, and the
 * message preview inside it. putData stores three records for zhang1 in two batches. Batch 7 has
 * channels 0 and 1 at one time, and batch 8 has channel 2 later. The history shows one card per
 * batch, newest first, with a status per channel, and opens a preview child for the selected
 * batch.
 */
package kd.sihc.soefam.formplugin.web.remind;

import static kd.sihc.soefam.formplugin.StoreData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * The history of the reminders sent about a certificate.
 */
class MesReminderRecordPluginTest {

    @BeforeEach
    void putData() throws ParseException {
        ReminderData.put();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Object sender = Store.load("bos_user", ReminderData.SENDER);
        Object cert = ReminderData.zhang1.getPkValue();
        // Batch 7 has channel 0 with status 1 and channel 1 with status 0 at the same time.
        // Together they form history row 1 (emailstatus 1, smsstatus 0).
        save("soefam_reminderrecord", "bizobj", cert, "msgbatchid", 7L, "sendchannel", "0", "sendstatus", "1", "sender", sender,
                "sendtime", format.parse("2024-01-04 09:00:00"), "pushscene", "instoreremin");
        save("soefam_reminderrecord", "bizobj", cert, "msgbatchid", 7L, "sendchannel", "1", "sendstatus", "0", "sender", sender,
                "sendtime", format.parse("2024-01-04 09:00:00"), "pushscene", "instoreremin");
        // Batch 8 on channel 2 at the later time, so it becomes history row 0 with sysstatus 1.
        save("soefam_reminderrecord", "bizobj", cert, "msgbatchid", 8L, "sendchannel", "2", "sendstatus", "1", "sender", sender,
                "sendtime", format.parse("2024-02-05 10:30:00"), "pushscene", "instoreremin");
    }

    /**
     * Finds a certificate's row by primary key, because the tests do not fix the list order.
     */
    private static int rowOf(ListView list, DynamicObject record) {
        return list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()).indexOf(record.getPkValue());
    }

    @Test
    void theHistoryShowsABatchARowNewestFirstAndPreviewsTheRowClicked() {
        ListView list = Host.openList("soefam_certificatedidno");
        Host.clickHyperLink(list, 0, "remindercount");
        FormView history = list.getChildren().get(0);
        assertEquals("soefam_announcement", history.getMeta().getId());
        assertEquals(2, history.getModel().getEntryRowCount("entryentity"));
        assertEquals("1", history.getModel().getValue("sysstatus", 0));
        // Times show as yyyy-MM-dd HH:mm:ss, and the newest batch comes first.
        assertEquals("2024-02-05 10:30:00", history.getModel().getValue("dateandtime", 0));
        assertEquals("王管理", history.getModel().getValue("sendername", 0));
        assertEquals("1", history.getModel().getValue("emailstatus", 1));
        assertEquals("0", history.getModel().getValue("smsstatus", 1));
        // The preview for row 0 opens together with the history, carrying msgBatchId 8.
        FormView preview = history.getChildren().get(0);
        assertEquals("soefam_msgrecordpreview", preview.getMeta().getId());
        assertEquals(8L, (Long) preview.getFormShowParameter().getCustomParam("msgBatchId"));

        Host.selectEntryRows(history, "entryentity", 1);
        // Clicking a card after selecting row 1 opens a new preview for batch 7. Only the selected
        // card shows its outer panel.
        Host.click(history, "cardentryflexpanelap1");
        assertEquals(7L, (Long) history.getChildren().get(history.getChildren().size() - 1).getFormShowParameter().getCustomParam("msgBatchId"));
        CardEntry cards = history.getControl("entryentity");
        assertTrue(cards.isChildVisible(1, "cardentryflexpanelapout"));
        assertFalse(cards.isChildVisible(0, "cardentryflexpanelapout"));

        // another list opening the history of another certificate leaves this one on its own
        save("soefam_reminderrecord", "bizobj", ReminderData.zhang2.getPkValue(), "msgbatchid", 9L, "sendchannel", "2", "sendstatus", "1",
                "sender", Store.load("bos_user", ReminderData.SENDER), "sendtime", new Date());
        // A second list opens zhang2's single record. Refreshing the first history still gives two
        // rows, so the two views keep separate state.
        ListView other = Host.openList("soefam_certificatedidno");
        Host.clickHyperLink(other, rowOf(other, ReminderData.zhang2), "remindercount");
        assertEquals(1, other.getChildren().get(0).getModel().getEntryRowCount("entryentity"));
        Host.operate(history, "refresh");
        assertEquals(2, history.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void thePreviewShowsTheMessagesOfTheBatchAboutTheCertificateAsTheySent() {
        // A real send creates messages and records. zhang2's preview is expected to list the
        // batch's three messages by channel 0 to 2, in the same order as the stored messages.
        Host.operate(ReminderData.openReminder(), "sihc_precheck");
        ListView list = Host.openList("soefam_certificatedidno");
        Host.clickHyperLink(list, rowOf(list, ReminderData.zhang2), "remindercount");

        FormView preview = list.getChildren().get(0).getChildren().get(0);
        List<DynamicObject> sent = Store.query("msg_message", Collections.emptyList(), null);
        assertEquals(3, preview.getModel().getEntryRowCount("entryentity"));
        for (int row = 0; row < 3; row++) {
            assertEquals(String.valueOf(row), preview.getModel().getValue("sendchannel", row));
            assertEquals(sent.get(row).get("title"), preview.getModel().getValue("title", row));
            assertEquals(sent.get(row).get("content"), preview.getModel().getValue("content", row));
        }
        assertEquals("证照入库", preview.getModel().getValue("title", 0));
        assertEquals("张三请交护照、港澳通行证", preview.getModel().getValue("content", 1));
    }
}
