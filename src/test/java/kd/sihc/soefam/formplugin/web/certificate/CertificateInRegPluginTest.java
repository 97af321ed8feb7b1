/*
 * Checks that the stock-in registration box fills its rows at open and that its registration tab
 * edits a single row. Each test starts from a cleared store holding two passports. One passport's
 * holder has an expired and an unexpired HR credential and two stock-in records; the other
 * passport has neither. The box is opened on both and driven through Host, and rows are read back
 * with cell. The second test follows the order click certnumber, edit the tab, then okreg or
 * cancelreg.
 */
package kd.sihc.soefam.formplugin.web.certificate;

import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.cell;
import static kd.sihc.soefam.formplugin.StoreData.date;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.hrCredential;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.openBox;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.passport;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.person;
import static kd.sihc.soefam.formplugin.StoreData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.TabPage;
import kd.bos.form.field.TextEdit;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class CertificateInRegPluginTest {

    /**
     * Passport with HR credentials and stock-in history; it is passed first and the test expects
     * its data in row 0.
     */
    private DynamicObject withHr;

    /**
     * Passport with no HR credential and no stock-in record, so its row 1 has to fall back to the
     * certificate's own info.
     */
    private DynamicObject withoutHr;

    @BeforeEach
    void putCertificatesInTheStore() {
        // Clearing first keeps records saved by another test out of the box's queries.
        Store.clear();
        DynamicObject zhang = person("张三");
        withHr = passport(zhang, "A", "C1", "1");
        // Two credentials, E0 expired in 2001 and E1 valid until 2099. Row 0 is expected to show
        // E1, so the expired one must be skipped.
        hrCredential(zhang, "E0", date("2001-01-01"));
        hrCredential(zhang, "E1", date("2099-12-31"));
        withoutHr = passport(person("李四"), "A", "C2", "1");
        // Two stock-in records flagged latestrecord 0 and 1. The row must take the storage date
        // and remark of the one flagged 1, not the older record.
        save("soefam_certinreg", "certificate", withHr, "latestrecord", "0", "storagedate", date("2019-01-01"), "remark", "旧记录");
        save("soefam_certinreg", "certificate", withHr, "latestrecord", "1", "storagedate", date("2023-06-01"), "remark", "上次入库");
    }

    @Test
    void rowsTakeTheLatestStockInAndTheUnexpiredHrCredentialElseTheCertificateInfo() {
        FormView box = openBox("soefam_certinregbox", withHr, withoutHr);

        assertEquals(2, box.getModel().getEntryRowCount("entryentity"));
        assertEquals(date("2023-06-01"), cell(box, "storagedate", 0));
        assertEquals("上次入库", cell(box, "remark", 0));
        assertEquals("柜C1", cell(box, "storagelocation", 0));
        assertEquals("F-C1", cell(box, "onfilenum", 0));
        // Number, validity and face image come from credential E1 rather than the passport number
        // C1.
        assertEquals("E1", cell(box, "certnumber", 0));
        assertEquals(date("2099-12-31"), cell(box, "pervaldate", 0));
        assertEquals("face-E1.jpg", cell(box, "faceimageentity", 0));
        // Row 1 has no credential, so number, issuing org and remarks come from the certificate
        // info.
        assertEquals("C2", cell(box, "certnumber", 1));
        assertEquals("公安局", cell(box, "signorg", 1));
        assertEquals("旧证", cell(box, "remarks", 1));
    }

    @Test
    void certNumberOpensTheRegistrationTabWhereOkregCopiesBackAndCancelregReturns() {
        FormView box = openBox("soefam_certinregbox", withHr, withoutHr);
        Host.selectEntryRows(box, "entryentity", 1);
        Host.click(box, "certnumber");

        assertTrue(box.getVisible().get("tabinreg"));
        assertEquals("护照", box.<TabPage>getControl("tabinreg").getText().getLocaleValue());
        assertEquals("C2", box.getModel().getValue("certnumberreg"));
        assertTrue(box.<TextEdit>getControl("certnumberreg").isMustInput());

        // Setting an image must leave the tab's number as it was in this environment.
        Host.setValue(box, "faceimage", "upload.jpg");
        assertEquals("C2", box.getModel().getValue("certnumberreg"), "without the OCR licence nothing is recognised");

        Host.setValue(box, "certnumberreg", "N2");
        Host.setValue(box, "signorgreg", "新机关");
        // okreg writes the tab's values and the uploaded image into the selected row 1 only. Row 0
        // keeps E1, the tab hides and the stock-in tab is enabled again.
        Host.click(box, "okreg");
        assertEquals("N2", cell(box, "certnumber", 1));
        assertEquals("新机关", cell(box, "signorg", 1));
        assertEquals("upload.jpg", cell(box, "faceimageentity", 1));
        assertEquals("E1", cell(box, "certnumber", 0));
        assertFalse(box.getVisible().get("tabinreg"));
        assertTrue(box.getEnabled().get("tabinstorage"));

        // Second round on row 0: cancelreg discards the typed X, hides the tab and drops the
        // must-input flag that opening the tab had set.
        Host.selectEntryRows(box, "entryentity", 0);
        Host.click(box, "certnumber");
        Host.setValue(box, "certnumberreg", "X");
        Host.click(box, "cancelreg");
        assertEquals("E1", cell(box, "certnumber", 0));
        assertFalse(box.getVisible().get("tabinreg"));
        assertFalse(box.<TextEdit>getControl("certnumberreg").isMustInput());
    }
}
