/*
 * Checks the batch filing box and the batch terminating box opened from two status lists. It
 * covers which persons their add-line picker offers, that picked persons append rows, and that
 * delete needs a selected row. It also covers how the batch fill popup copies only non-blank
 * values into selected rows. Each test empties the store first. The helpers reach the box or
 * picker through the view tree, taking the newest child, so the order in which operations open
 * views matters.
 */
package kd.sihc.soefam.formplugin.web.filingspersonmg;

import static kd.sihc.soefam.formplugin.web.filingspersonmg.FilPersonMgTestData.filing;
import static kd.sihc.soefam.formplugin.web.filingspersonmg.FilPersonMgTestData.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * The batch filing and batch terminating boxes: their added lines and the batch fill popup.
 */
class BatFilingsBoxTest {

    @BeforeEach
    void clearStore() {
        Store.clear();
    }

    /** The batch box opened from the list of the status for its first two rows. */
    private static FormView batchBox(String listId, String operateKey) {
        ListView list = Host.openList(listId);
        // Selecting two rows makes the operation open a batch box; the menu test shows one
        // selected row opening the single box instead.
        Host.selectRows(list, 0, 1);
        Host.operate(list, operateKey);
        return lastChild(list);
    }

    /**
     * Runs addline and leaves the picker open as the box's last child, so the caller can pick from
     * it right after.
     */
    private static List<Object> pickerIds(FormView box) {
        Host.operate(box, "addline");
        return ((ListView) lastChild(box)).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Reads a raw cell of the entry; reference cells come back as DynamicObject and unset ones as
     * null.
     */
    private static Object cell(FormView box, String field, int row) {
        return box.getModel().getEntryEntity("entryentity").get(row).get(field);
    }

    @Test
    void addLineOffersOnlyPersonsInTheRightStateAndAddsThePickedOnes() {
        filing("甲", "A", "1");
        filing("乙", "A", "1");
        DynamicObject unfiled = filing("丙", "A", "1");
        // Filing status A with effective status 0 is never offered. Once the first two A/1 records
        // fill the box, the third A/1 record is the only one offered.
        filing("丁", "A", "0");
        DynamicObject pending = filing("戊", "C", "0");
        filing("己", "C", "0");
        filing("庚", "B", "0");

        FormView box = batchBox("soefam_filpermannofil", "filings");
        assertEquals("soefam_batfilingsbox", box.getMeta().getId());
        // Rows are filled from the person's job, so the company is the one the job names.
        assertEquals("总公司", cell(box, "company", 0));
        assertEquals(Arrays.asList(unfiled.getPkValue()), pickerIds(box));
        Host.pick((ListView) lastChild(box), 0);
        assertEquals(3, box.getModel().getEntryRowCount("entryentity"));
        // The picked person lands as row index 2, after the two rows the box opened with.
        assertEquals(unfiled.getPkValue(), ((DynamicObject) cell(box, "filingper", 2)).getPkValue());

        FormView secBox = batchBox("soefam_filpermanpenterfil", "secfilings");
        assertEquals("soefam_batsecfilingsbox", secBox.getMeta().getId());
        // Delete with no row selected only shows a tip and removes nothing.
        Host.operate(secBox, "deleteentry");
        assertEquals("tip: 请选择要删除的行。", secBox.getNotifications().get(0));
        Host.selectEntryRows(secBox, "entryentity", 0);
        Host.operate(secBox, "deleteentry");
        // Deleting row 0 frees its person, and the picker offers exactly that pending record. The
        // other C record stays in the box, and the B record is not offered.
        assertEquals(Arrays.asList(pending.getPkValue()), pickerIds(secBox));
    }

    @Test
    void theBatchFillPopupCopiesItsNonBlankValuesIntoTheSelectedRowsOnly() {
        filing("甲", "A", "1");
        filing("乙", "A", "1");
        FormView box = batchBox("soefam_filpermannofil", "filings");
        // With no entry row selected, the popup does not open (null) and a tip asks for a
        // selection.
        assertNull(Host.showTips(box, "batch"));
        assertEquals("tip: 请选择要执行的数据。", box.getNotifications().get(0));
        // Row 1 gets an explanation first, to show that a blank popup value leaves an existing
        // cell alone.
        box.getModel().setValue("regexp", "原说明", 1);

        Host.selectEntryRows(box, "entryentity", 1);
        FormView popup = Host.showTips(box, "batch");
        Date regDate = new Date();
        Host.setValue(popup, "regdate", regDate);
        // Two spaces count as blank. Row 1 keeps its explanation while it gets the date, and the
        // unselected row 0 gets no date.
        Host.setValue(popup, "regexp", "  ");
        Host.click(popup, "btnok");
        assertNull(cell(box, "regdate", 0));
        assertEquals(regDate, cell(box, "regdate", 1));
        assertEquals("原说明", cell(box, "regexp", 1));
    }
}
