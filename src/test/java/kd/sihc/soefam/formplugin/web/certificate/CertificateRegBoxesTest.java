/*
 * Checks the behaviours the registration boxes share (add line, delete entry, batch popup, right
 * check on precheck) and the confirm results of the stock-in, not-in, out and replacement boxes.
 * Each test starts from a cleared store with a user of id 1 and two passports in stock status A,
 * opens a box with openBox and drives it through Host. After a confirm the effect is read in three
 * places. These are the certificate's own fields, the newest registration found by latest, and the
 * history view or ledger report built from the records.
 */
package kd.sihc.soefam.formplugin.web.certificate;

import kd.sihc.soefam.formplugin.StoreData;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.cell;
import static kd.sihc.soefam.formplugin.StoreData.date;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.deny;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.history;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.hrCredential;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.openBox;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.passport;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.person;
import static kd.sihc.soefam.formplugin.StoreData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * What the four registration boxes share, and the jobs of the not-in, replacement and out boxes.
 */
class CertificateRegBoxesTest {

    /**
     * Passport of stock status A, normally row 0.
     */
    private DynamicObject first;

    /**
     * Second passport of stock status A, normally row 1.
     */
    private DynamicObject second;

    /**
     * Its name is expected as operator in the history row written by the stock-in confirm.
     */
    private DynamicObject user;

    @BeforeEach
    void putCertificatesInTheStore() {
        Store.clear();
        user = save("bos_user", "id", 1L, "name", "管理员");
        first = passport(person("张三"), "A", "C1", "1");
        second = passport(person("李四"), "A", "C2", "1");
    }

    /** The certificate's latest registration of the entity. */
    private static DynamicObject latest(String entity, DynamicObject certificate) {
        // The test expects one record flagged latestrecord "1" per certificate and entity; the
        // first hit is returned. Callers use it only after a confirm that has written such a
        // record.
        return Store.query(entity, Arrays.asList(new QFilter("certificate", "=", certificate.getPkValue()),
                new QFilter("latestrecord", "=", "1")), null).get(0);
    }

    @Test
    void inConfirmRegistersEachRowAsTheLatestStockInAndPutsItsCertificateInfoInStock() {
        // first gets a managing unit that is listed, enabled, in the management-org range before
        // the box opens.
        DynamicObject unit = save("haos_adminorghr", "name", "外事处");
        save("soefam_manorgrange", "manageorg", unit, "controlclass", "1", "enable", "1");
        first.set("manageorg", unit);
        SaveServiceHelper.save(new DynamicObject[]{first});
        // An earlier stock-in flagged latest. The confirm must reset it to 0 so that only the new
        // record stays latest.
        DynamicObject earlier = save("soefam_certinreg", "certificate", first, "latestrecord", "1", "storagedate", date("2020-01-01"),
                "createtime", date("2020-01-01"), "modifier", user);
        // An unexpired HR credential N1. On confirm the certificate info takes its number,
        // validity, issuing org and face image and becomes effective (1).
        hrCredential((DynamicObject) first.get("filperson.person"), "N1", date("2099-01-01"));
        FormView box = openBox("soefam_certinregbox", first, second);
        // Only row 0 gets a storage date, yet row 1 is confirmed too: both certificates end in
        // stock status B.
        box.getModel().setValue("storagedate", date("2025-03-01"), 0);
        Host.click(box, "btnok");

        assertTrue(box.isClosed());
        assertEquals("0", Store.load("soefam_certinreg", earlier.getPkValue()).get("latestrecord"));
        assertEquals("B", Store.load("soefam_certificate", second.getPkValue()).get("stockstatus"));
        DynamicObject stored = Store.load("soefam_certificate", first.getPkValue());
        assertEquals(Arrays.asList("B", "N1", date("2099-01-01"), "出入境管理局", "face-N1.jpg", "1"), Arrays.asList(stored.get("stockstatus"),
                stored.get("certinfo.certnumber"), stored.get("certinfo.pervaldate"), stored.get("certinfo.signorg"),
                stored.get("certinfo.faceimage"), stored.get("certinfo.effectivestatus")));

        FormView history = history(first);
        // History row 0 shows status B, the new storage date, the storage location as reason, and
        // the operator's name.
        assertEquals(Arrays.asList("B", date("2025-03-01"), "柜C1", "管理员"), Arrays.asList(history.getModel().getValue("regstatus", 0),
                history.getModel().getValue("regdate", 0), history.getModel().getValue("regreason", 0), history.getModel().getValue("operator", 0)));
        // The ledger report lists the new stock-in under the credential number N1 with type text
        // and date.
        Map<String, Object> ledgerRow = ((ReportView) Host.open("soefam_certfilereg")).getRows().get(0);
        assertEquals(Arrays.asList("N1", "入库", date("2025-03-01")), Arrays.asList(ledgerRow.get("certnumber"), ledgerRow.get("regtype"),
                ledgerRow.get("storagedate")));
    }

    @Test
    void addlineOffersCertificatesOfTheStockStatusNotYetInTheBoxAndAddsTheChosenOnes() {
        // third has status A and the other new passport status B. The picker offers only status-A
        // certificates not already in the box: second, then third. first and the B one are left
        // out.
        DynamicObject third = passport(person("王五"), "A", "C3", "1");
        passport(person("赵六"), "B", "C4", "1");
        FormView box = openBox("soefam_certnotinregbox", first);

        Host.operate(box, "addline");
        ListView picker = (ListView) box.getChildren().get(0);
        assertEquals("soefam_certificate", picker.getBillFormId());
        assertEquals(Arrays.asList(second.getPkValue(), third.getPkValue()), Arrays.asList(picker.getRows().get(0).getPkValue(), picker.getRows().get(1).getPkValue()));
        assertEquals(2, picker.getRows().size());

        // Picking picker row 1 (third) appends one row after the existing one.
        Host.pick(picker, 1);
        assertEquals(2, box.getModel().getEntryRowCount("entryentity"));
        assertEquals("C1", cell(box, "certnumber", 0));
        assertEquals("C3", cell(box, "certnumber", 1));
    }

    @Test
    void deleteentryNeedsASelectedRow() {
        FormView box = openBox("soefam_certoutregbox", first, second);

        // With no selection, deleteentry fails with a tip and removes nothing. With row 0 selected
        // it removes only that row, so C2 moves up to row 0.
        assertFalse(Host.operate(box, "deleteentry").isSuccess());
        assertEquals(2, box.getModel().getEntryRowCount("entryentity"));
        assertEquals("tip: 请选择要删除的行。", box.getNotifications().get(0));

        Host.selectEntryRows(box, "entryentity", 0);
        Host.operate(box, "deleteentry");
        assertEquals(1, box.getModel().getEntryRowCount("entryentity"));
        assertEquals("C2", cell(box, "certnumber", 0));
    }

    @Test
    void batchNeedsASelectedRowThenFillsItsNonBlankValuesIntoTheSelectedRows() {
        FormView box = openBox("soefam_certnotinregbox", first, second);
        // Without a selected row, showTips yields no popup and a tip is shown instead.
        assertNull(Host.showTips(box, "batch"));
        assertEquals("tip: 请选择要执行的数据。", box.getNotifications().get(0));

        Host.selectEntryRows(box, "entryentity", 1);
        FormView popup = Host.showTips(box, "batch");
        Host.setValue(popup, "nostorereason", "本人保管");
        // A whitespace-only remark counts as blank and is not written. Row 0 was not selected, so
        // it stays empty.
        Host.setValue(popup, "remark", "  ");
        Host.click(popup, "btnok");

        assertEquals("本人保管", cell(box, "nostorereason", 1));
        assertNull(cell(box, "remark", 1));
        assertNull(cell(box, "nostorereason", 0));

        // The not-in confirm writes one latest record per row carrying that row's reason. first's
        // record has none, and history shows status A with the reason.
        Host.click(box, "btnok");
        assertTrue(box.isClosed());
        DynamicObject reg = latest("soefam_certnotinreg", second);
        assertEquals(Arrays.asList("本人保管", "1"), Arrays.asList(reg.get("nostorereason"), reg.get("latestrecord")));
        assertNull(latest("soefam_certnotinreg", first).get("nostorereason"));
        assertEquals(Arrays.asList("A", "本人保管"), Arrays.asList(history(second).getModel().getValue("regstatus", 0),
                history(second).getModel().getValue("regreason", 0)));
    }

    @Test
    void okChecksTheBoxRightOnEveryCertificateThenConfirmsAndCloses() {
        // With every right present, precheck closes the stock-in box.
        FormView box = openBox("soefam_certinregbox", first, second);
        Host.operate(box, "sihc_precheck");
        assertTrue(box.isClosed());

        // After outreg is denied, both certificates are removed and one error is shown per
        // certificate, in row order.
        deny("outreg");
        FormView outBox = openBox("soefam_certoutregbox", first, second);
        Host.operate(outBox, "sihc_precheck");
        assertFalse(outBox.isClosed());
        assertEquals(0, outBox.getModel().getEntryRowCount("entryentity"));
        assertEquals(Arrays.asList("error: 张三 护照：无“outreg”操作的权限。", "error: 李四 护照：无“outreg”操作的权限。"), outBox.getNotifications());
    }

    @Test
    void notInRowsComeFromTheCertificateInfo() {
        FormView box = openBox("soefam_certnotinregbox", first);

        assertEquals(first.getPkValue(), ((DynamicObject) cell(box, "certificateentity", 0)).getPkValue());
        assertEquals("C1", cell(box, "certnumber", 0));
        // The validity date and signing place are not set by this test, so they reach the row from
        // the certificate info.
        assertEquals(date("2030-01-01"), cell(box, "pervaldate", 0));
        assertEquals("北京", cell(box, "signplace", 0));
    }

    @Test
    void outBatchFillsDateReceiverRemarkAndReason() {
        FormView box = openBox("soefam_certoutregbox", first, second);
        Host.selectEntryRows(box, "entryentity", 0, 1);
        FormView popup = Host.showTips(box, "batch");
        // The out reason is a stored base record. The popup takes the object, and rows and history
        // show its name.
        DynamicObject reason = StoreData.save("soefam_outreason", "name", "离职");
        Host.setValue(popup, "outdate", date("2025-03-01"));
        Host.setValue(popup, "receiver", "王五");
        Host.setValue(popup, "remark", "交回");
        Host.setValue(popup, "outreason", reason);
        Host.click(popup, "btnok");

        for (int row = 0; row < 2; row++) {
            assertEquals(date("2025-03-01"), cell(box, "outdate", row));
            assertEquals("王五", cell(box, "receiver", row));
            assertEquals("交回", cell(box, "remark", row));
            assertEquals("离职", ((DynamicObject) cell(box, "outreason", row)).getString("name"));
        }
        // Confirming writes a latest out record per certificate with the popup values and sets
        // stock status D. History shows D with the reason name and receiver.
        Host.click(box, "btnok");
        for (DynamicObject certificate : Arrays.asList(first, second)) {
            DynamicObject reg = latest("soefam_certoutreg", certificate);
            assertEquals(Arrays.asList(date("2025-03-01"), "王五", "交回", "离职"), Arrays.asList(reg.get("outdate"), reg.get("receiver"),
                    reg.get("remark"), reg.getString("outreason.name")));
            assertEquals("D", Store.load("soefam_certificate", certificate.getPkValue()).get("stockstatus"));
            assertEquals(Arrays.asList("D", "离职", "王五"), Arrays.asList(history(certificate).getModel().getValue("regstatus", 0),
                    history(certificate).getModel().getValue("regreason", 0), history(certificate).getModel().getValue("receiver", 0)));
        }
    }

    @Test
    void replacementTakesTheNewCertificateFromHrAndAsksBeforeReplacingAValidOne() {
        DynamicObject zhang = (DynamicObject) first.get("filperson.person");
        // A second passport of zhang's holder, effective (1) and in status B, plus an unexpired
        // credential N5 to replace it with.
        DynamicObject valid = passport(zhang, "B", "C5", "1");
        hrCredential(zhang, "N5", date("2099-01-01"));
        // An expired passport (effective 0) of a holder without an HR credential.
        DynamicObject expired = passport(person("李四"), "B", "C6", "0");

        FormView box = openBox("soefam_certreplaceregbox", valid);
        // The row pairs the old number C5 with N5 from the HR credential, together with the
        // issuing org and new file number.
        assertEquals("C5", cell(box, "certnumber", 0));
        assertEquals("N5", cell(box, "newcertnumber", 0));
        assertEquals("出入境管理局", cell(box, "signorg", 0));
        assertEquals("F-C5", cell(box, "newonfilenum", 0));

        box.getModel().setValue("replacedate", date("2025-05-01"), 0);
        // Because the old certificate info is effective, btnok first asks for confirmation. Cancel
        // leaves the box open, and Yes completes the replacement.
        Host.click(box, "btnok");
        List<String> notifications = box.getNotifications();
        assertEquals("confirm: 存在“生效中”的证照，点击“确定”将失效该证照，\r\n确定更换？", notifications.get(0));
        assertFalse(box.isClosed());
        Host.answerConfirm(box, MessageBoxResult.Cancel);
        assertFalse(box.isClosed());
        Host.answerConfirm(box, MessageBoxResult.Yes);
        assertTrue(box.isClosed());
        DynamicObject replaced = Store.load("soefam_certificate", valid.getPkValue());
        assertEquals(Arrays.asList("N5", date("2099-01-01"), "1", "B"), Arrays.asList(replaced.get("certinfo.certnumber"),
                replaced.get("certinfo.pervaldate"), replaced.get("certinfo.effectivestatus"), replaced.get("stockstatus")));
        // The old certificate info record is kept but set to 0, while the certificate now points
        // at new info carrying N5.
        assertEquals("0", Store.load("soefam_certinfo", valid.get("certinfo.id")).get("effectivestatus"));
        DynamicObject reg = latest("soefam_certreplacereg", valid);
        assertEquals(Arrays.asList(date("2025-05-01"), "N5"), Arrays.asList(reg.get("replacedate"), reg.get("newcertinfo.certnumber")));
        assertEquals(Arrays.asList("C", date("2025-05-01")), Arrays.asList(history(valid).getModel().getValue("regstatus", 0),
                history(valid).getModel().getValue("regdate", 0)));

        // With no credential there is no new number, and preconfirm closes the box without asking.
        FormView expiredBox = openBox("soefam_certreplaceregbox", expired);
        assertNull(cell(expiredBox, "newcertnumber", 0));
        Host.operate(expiredBox, "preconfirm");
        assertTrue(expiredBox.isClosed());
    }
}
