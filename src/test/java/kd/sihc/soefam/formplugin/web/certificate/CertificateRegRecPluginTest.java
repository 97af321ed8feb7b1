/*
 * Checks the certificate's registration history view, which merges not-in, stock-in, replacement
 * and out records into one list, newest first. Setup saves five records for one passport through
 * record, with rising create times, plus a stock-in for another passport that must never appear.
 * The tests check the first page of three rows and the "more" button. They also check opening a
 * record's edit view with viewdata, the edit right on its precheck, writing edits back to the
 * source record, and the history reloading when that view closes.
 */
package kd.sihc.soefam.formplugin.web.certificate;

import static kd.sihc.soefam.formplugin.StoreData.date;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.deny;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.history;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.passport;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.person;
import static kd.sihc.soefam.formplugin.StoreData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class CertificateRegRecPluginTest {

    /**
     * The passport that all five history records belong to.
     */
    private DynamicObject certificate;

    /**
     * User stamped as modifier on every record; the history shows it as operator.
     */
    private DynamicObject operator;

    @BeforeEach
    void putRecordsInTheStore() {
        Store.clear();
        certificate = passport(person("张三"), "D", "C1", "1");
        operator = save("bos_user", "id", 1L, "name", "管理员");
        // Saved in time order: not-in (A), stock-in (B), replacement (C), out (D), stock-in (B).
        // Newest first this reads B D C B A.
        record("soefam_certnotinreg", "2024-01-01", "nostorereason", "本人保管");
        record("soefam_certinreg", "2024-02-03", "storagedate", date("2024-02-03"), "storagelocation", "柜1");
        record("soefam_certreplacereg", "2024-03-05", "replacedate", date("2024-03-05"));
        record("soefam_certoutreg", "2024-04-07", "outdate", date("2024-04-07"), "receiver", "李四",
                "outreason", save("soefam_outreason", "name", "离职"));
        record("soefam_certinreg", "2024-05-02", "storagedate", date("2024-05-02"), "storagelocation", "柜2");
        // The newest stock-in of all, but for another passport, so it must not enter this history.
        save("soefam_certinreg", "certificate", passport(person("李四"), "B", "C2", "1"), "createtime", date("2024-06-01"),
                "modifier", operator);
    }

    /**
     * Saves, then sets certificate, timestamps and modifier and saves again. The remark is set to
     * the entity id so a view can show which entity a row came from.
     */
    private void record(String entity, String createTime, Object... keyValues) {
        DynamicObject record = save(entity, keyValues);
        record.set("certificate", certificate);
        record.set("createtime", date(createTime));
        record.set("modifytime", date(createTime));
        record.set("modifier", operator);
        record.set("remark", entity);
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    private static String statuses(FormView view) {
        // Joins every row's regstatus in order; for example "BDC" means three rows.
        return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("regstatus")).collect(Collectors.joining());
    }

    @Test
    void historyShowsTheNewestThreeAndMoreLoadsFiveMoreThenHides() {
        FormView history = history(certificate);

        // Only the three newest rows appear. The reason is the storage location for a stock-in and
        // the out reason's name for an out; the out row also shows the receiver.
        assertEquals("BDC", statuses(history));
        assertEquals("柜2", history.getModel().getValue("regreason", 0));
        assertEquals("离职", history.getModel().getValue("regreason", 1));
        assertEquals("李四", history.getModel().getValue("receiver", 1));
        assertEquals("管理员", history.getModel().getValue("operator", 2));
        // While older rows remain, "more" has no visibility set. One click loads the last two and
        // then hides it.
        assertNull(history.getVisible().get("more"));

        Host.click(history, "more");
        assertEquals("BDCBA", statuses(history));
        assertEquals("本人保管", history.getModel().getValue("regreason", 4));
        assertFalse(history.getVisible().get("more"));
    }

    @Test
    void viewdataOpensTheRecordsViewWhichNeedsTheEditRightAndReloadsTheHistoryOnClose() {
        FormView history = history(certificate);
        Host.selectEntryRows(history, "entryentity", 0);
        // viewdata on the newest row opens the stock-in view as a child. It carries certid, the
        // storage date as regdate, and the record's remark.
        Host.operate(history, "viewdata");

        FormView view = history.getChildren().get(0);
        assertEquals("soefam_certinregview", view.getMeta().getId());
        DynamicObject data = view.getModel().getDataEntity();
        assertEquals(certificate.getLong("id"), data.getLong("certid"));
        assertEquals(date("2024-05-02"), data.getDate("regdate"));
        assertEquals("soefam_certinreg", data.getString("remark"));

        // With edit denied, precheck is refused and the view stays open.
        DynamicObject denied = deny("edit");
        Host.operate(view, "sihc_precheck");
        assertFalse(view.isClosed());
        assertEquals("error: 无“edit”操作的权限。", view.getNotifications().get(0));

        // Deleting the denial grant restores the right. A new out record dated 2024-07-01 is added
        // so the reload on close can be seen.
        Store.delete(PermissionServiceHelper.GRANT, denied.getPkValue());
        save("soefam_certoutreg", "certificate", certificate, "createtime", date("2024-07-01"), "outdate", date("2024-07-01"), "modifier", operator);
        Host.setValue(view, "regdate", date("2024-05-03"));
        Host.setValue(view, "remark", "改过");
        // Precheck writes regdate back as storagedate and the remark into the record named by
        // regid, then closes. The reloaded history reads D (new out), B (edited stock-in), D,
        // three rows again.
        Host.operate(view, "sihc_precheck");
        assertTrue(view.isClosed());
        DynamicObject edited = Store.load("soefam_certinreg", data.getLong("regid"));
        assertEquals(Arrays.asList(date("2024-05-03"), "改过"), Arrays.asList(edited.getDate("storagedate"), edited.getString("remark")));
        assertEquals("DBD", statuses(history));
        assertEquals("改过", history.getModel().getValue("remark", 1));
    }

    @Test
    void theNotInViewKeepsItsEditedReason() {
        FormView history = history(certificate);
        // "more" must be clicked first so that row 4, the not-in record, exists.
        Host.click(history, "more");
        Host.selectEntryRows(history, "entryentity", 4);
        Host.operate(history, "viewdata");
        FormView view = history.getChildren().get(0);
        // In the not-in view, regreason maps to the record's nostorereason.
        Host.setValue(view, "regreason", "遗失");
        Host.operate(view, "sihc_precheck");

        assertEquals("遗失", Store.load("soefam_certnotinreg", view.getModel().getValue("regid")).getString("nostorereason"));
        assertEquals("遗失", history.getModel().getValue("regreason", 4));
    }
}
