package kd.sihc.soefam.formplugin.web.certificate;

import kd.sihc.soefam.formplugin.StoreData;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.cell;
import static kd.sihc.soefam.formplugin.StoreData.date;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.deny;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.hrCredential;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.openBox;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.passport;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.person;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * What the four registration boxes share, and the jobs of the not-in, replacement and out boxes.
 */
class CertificateRegBoxesTest {

    private DynamicObject first;

    private DynamicObject second;

    @BeforeEach
    void putCertificatesInTheStore() {
        Store.clear();
        first = passport(person("张三"), "A", "C1", "1");
        second = passport(person("李四"), "A", "C2", "1");
    }

    @Test
    void addlineOffersCertificatesOfTheStockStatusNotYetInTheBoxAndAddsTheChosenOnes() {
        DynamicObject third = passport(person("王五"), "A", "C3", "1");
        passport(person("赵六"), "B", "C4", "1");
        FormView box = openBox("soefam_certnotinregbox", first);

        Host.operate(box, "addline");
        ListView picker = (ListView) box.getChildren().get(0);
        assertEquals("soefam_certificate", picker.getBillFormId());
        assertEquals(Arrays.asList(second.getPkValue(), third.getPkValue()), Arrays.asList(picker.getRows().get(0).getPkValue(), picker.getRows().get(1).getPkValue()));
        assertEquals(2, picker.getRows().size());

        Host.pick(picker, 1);
        assertEquals(2, box.getModel().getEntryRowCount("entryentity"));
        assertEquals("C1", cell(box, "certnumber", 0));
        assertEquals("C3", cell(box, "certnumber", 1));
    }

    @Test
    void deleteentryNeedsASelectedRow() {
        FormView box = openBox("soefam_certoutregbox", first, second);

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
        assertNull(Host.showTips(box, "batch"));
        assertEquals("tip: 请选择要执行的数据。", box.getNotifications().get(0));

        Host.selectEntryRows(box, "entryentity", 1);
        FormView popup = Host.showTips(box, "batch");
        Host.setValue(popup, "nostorereason", "本人保管");
        Host.setValue(popup, "remark", "  ");
        Host.click(popup, "btnok");

        assertEquals("本人保管", cell(box, "nostorereason", 1));
        assertNull(cell(box, "remark", 1));
        assertNull(cell(box, "nostorereason", 0));
    }

    @Test
    void okChecksTheBoxRightOnEveryCertificateThenConfirmsAndCloses() {
        FormView box = openBox("soefam_certinregbox", first, second);
        Host.operate(box, "sihc_precheck");
        assertTrue(box.isClosed());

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
        assertEquals(date("2030-01-01"), cell(box, "pervaldate", 0));
        assertEquals("北京", cell(box, "signplace", 0));
    }

    @Test
    void outBatchFillsDateReceiverRemarkAndReason() {
        FormView box = openBox("soefam_certoutregbox", first, second);
        Host.selectEntryRows(box, "entryentity", 0, 1);
        FormView popup = Host.showTips(box, "batch");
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
    }

    @Test
    void replacementTakesTheNewCertificateFromHrAndAsksBeforeReplacingAValidOne() {
        DynamicObject zhang = (DynamicObject) first.get("filperson.person");
        DynamicObject valid = passport(zhang, "B", "C5", "1");
        hrCredential(zhang, "N5", date("2099-01-01"));
        DynamicObject expired = passport(person("李四"), "B", "C6", "0");

        FormView box = openBox("soefam_certreplaceregbox", valid);
        assertEquals("C5", cell(box, "certnumber", 0));
        assertEquals("N5", cell(box, "newcertnumber", 0));
        assertEquals("出入境管理局", cell(box, "signorg", 0));
        assertEquals("F-C5", cell(box, "newonfilenum", 0));

        Host.operate(box, "preconfirm");
        List<String> notifications = box.getNotifications();
        assertEquals("confirm: 存在“生效中”的证照，点击“确定”将失效该证照，\r\n确定更换？", notifications.get(0));
        assertFalse(box.isClosed());
        Host.answerConfirm(box, MessageBoxResult.Cancel);
        assertFalse(box.isClosed());
        Host.answerConfirm(box, MessageBoxResult.Yes);
        assertTrue(box.isClosed());

        FormView expiredBox = openBox("soefam_certreplaceregbox", expired);
        assertNull(cell(expiredBox, "newcertnumber", 0));
        Host.operate(expiredBox, "preconfirm");
        assertTrue(expiredBox.isClosed());
    }
}
