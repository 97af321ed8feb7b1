/*
 * Drives the person picker of the in-stock reminder and its full-list dialog through Host clicks,
 * on the data that ReminderData.put lays down before each test. openReminder selects all three
 * not-in-stock certificates, so the picker starts with 张三, who has two certificates, and 李四, who
 * has one. Each test removes one person and then checks that the picker, its count label and the
 * work done from the reminder follow.
 */
package kd.sihc.soefam.formplugin.web.remind;

import static kd.sihc.soefam.formplugin.web.remind.ReminderData.openReminder;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/**
 * Choosing the persons a reminder goes to: the picker in the reminder and its full list.
 */
class SelectPersonPluginTest {

    @BeforeEach
    void putData() {
        ReminderData.put();
    }

    /**
     * Reads the name column of the entry rows in display order, so the list asserts also check the
     * order.
     */
    private static List<Object> names(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream().map(row -> row.get("name")).collect(Collectors.toList());
    }

    @Test
    void deletingAPersonInThePickerLeavesTheReminderToTheOthers() {
        FormView reminder = openReminder();
        FormView picker = reminder.getChildren().get(0);
        assertEquals(Arrays.asList("张三", "李四"), names(picker));
        assertEquals("护照、港澳通行证", picker.getModel().getEntryEntity("entryentity").get(0).get("certtype"));
        // The label counts persons, not certificates: three certificates were selected, but it
        // shows 共2人.
        assertEquals("共2人", picker.<Label>getControl("labelap").getText());

        // Row 1 is 李四, the second name asserted above.
        Host.selectEntryRows(picker, "entryentity", 1);
        Host.click(picker, "deleteap");
        assertEquals(Collections.singletonList("张三"), names(picker));
        assertEquals("共1人", picker.<Label>getControl("labelap").getText());

        Host.operate(reminder, "sihc_precheck");
        // 张三 has two certificates, and the template of the sender's org lists three channels
        // ("0,1,2,"); the expected six records match that product once 李四 is gone.
        assertEquals(6, Store.query("soefam_reminderrecord", Collections.emptyList(), null).size());
    }

    @Test
    void theFullListReturnsThePersonsLeftToThePicker() {
        FormView picker = openReminder().getChildren().get(0);
        Host.click(picker, "labelap");
        FormView all = picker.getChildren().get(0);
        assertEquals("soefam_viewallperson", all.getMeta().getId());
        assertEquals(Arrays.asList("张三", "李四"), names(all));

        Host.selectEntryRows(all, "entryentity", 0);
        Host.click(all, "deleteap");
        assertEquals(Collections.singletonList("李四"), names(all));
        Host.closeByUser(all);

        // The cache holds, as a bracketed list, the pk of the li certificate, which is the only
        // one left after 张三 was deleted in the full list.
        assertEquals("[" + ReminderData.li.getPkValue() + "]", picker.getPageCache().get("filperid"));
        assertEquals(Collections.singletonList("李四"), names(picker));
        assertEquals("共1人", picker.<Label>getControl("labelap").getText());
    }
}
