/*
 * Checks the reminder operations of the not-in-stock list, the in-stock list and the tabs of the
 * stock-in menu, along with the reminder count column and its link, and the certificate picker
 * built by CertificateserFormService. Each reminder runs on rows 0 and 1 and opens
 * soefam_mesreminder with the operation key as parameteroptype. The keys of the certificates it
 * runs on are passed as id. The setup stores two stock B certificates, first and second, which are
 * rows 0 and 1 of the in-stock list.
 */
package kd.sihc.soefam.formplugin.web.certificate.list;

import static kd.sihc.soefam.formplugin.web.certificate.list.CertificateListData.certificate;
import static kd.sihc.soefam.formplugin.StoreData.date;
import static kd.sihc.soefam.formplugin.web.certificate.list.CertificateListData.inStockList;
import static kd.sihc.soefam.formplugin.web.certificate.list.CertificateListData.notInStockList;
import static kd.sihc.soefam.formplugin.web.certificate.list.CertificateListData.page;
import static kd.sihc.soefam.formplugin.StoreData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.sihc.soefam.business.formservice.CertificateserFormService;

/**
 * The reminder operations of the certificate lists, the reminder count column and the certificate picker.
 */
class CertificateReminderListsTest {

    private DynamicObject first;

    private DynamicObject second;

    @BeforeEach
    void putCertificatesInTheStore() {
        Store.clear();
        first = certificate("张三", "B", "B");
        second = certificate("李四", "B", "B");
    }

    /**
     * Selects the first two rows, runs the operation and returns the list's last child, which is
     * the form that operation opened.
     */
    private static FormView remind(ListView list, String operateKey) {
        Host.selectRows(list, 0, 1);
        Host.operate(list, operateKey);
        return list.getChildren().get(list.getChildren().size() - 1);
    }

    @Test
    void aReminderOpensTheReminderFormOnTheSucceededCertificatesAndTheListRefreshesWhenItCloses() {
        // Two stock A certificates, so they are rows 0 and 1 of the not-in-stock list, and their
        // keys are passed in that order under id.
        DynamicObject notIn = certificate("王五", "A", "B");
        DynamicObject notIn2 = certificate("赵六", "A", "B");
        ListView list = notInStockList();

        FormView reminder = remind(list, "instoreremin");

        assertEquals("soefam_mesreminder", reminder.getMeta().getId());
        assertEquals("instoreremin", reminder.getFormShowParameter().getCustomParam("parameteroptype"));
        assertEquals(Arrays.asList(notIn.getPkValue(), notIn2.getPkValue()), reminder.getFormShowParameter().getCustomParam("id"));
        // Stored while the reminder is open; closing the reminder reloads the list to 3 rows.
        certificate("孙八", "A", "B");
        reminder.close();
        assertEquals(3, list.getRows().size());
    }

    @Test
    void eachReminderListOpensTheReminderOfItsOperation() {
        // Two C/C certificates give the return and ship-out tabs rows to select, alongside the B/B
        // ones from the setup.
        certificate("王五", "C", "C");
        certificate("赵六", "C", "C");
        ListView received = inStockList();
        for (String operateKey : Arrays.asList("recremain", "returnremain", "outremain", "repremain")) {
            assertEquals(operateKey, remind(received, operateKey).getFormShowParameter().getCustomParam("parameteroptype"));
        }
        // The in-stock list's parent is the stock-in menu. Each tab click makes a new last page,
        // and the reminder runs on that page with the tab's operation.
        FormView recMenu = (FormView) received.getParentView();
        String[][] tabs = {{"tablend", "recremain"}, {"tabreturn", "returnremain"}, {"tabshipout", "outremain"}};
        for (String[] tab : tabs) {
            Host.click(recMenu, tab[0]);
            FormView reminder = remind((ListView) page(recMenu), tab[1]);
            assertEquals(tab[1], reminder.getFormShowParameter().getCustomParam("parameteroptype"));
        }
    }

    @Test
    void theReminderCountIsTheNumberOfBatchesSentAndANonZeroCountOpensTheRecords() {
        DynamicObject sender = save("bos_user", "name", "王管理");
        // Two records share batch 7 and one has batch 8, so first's count is 2 batches, not 3
        // records.
        save("soefam_reminderrecord", "bizobj", first.getPkValue(), "msgbatchid", 7L, "sendchannel", "0", "sendtime", date("2024-01-01"), "sender", sender);
        save("soefam_reminderrecord", "bizobj", first.getPkValue(), "msgbatchid", 7L, "sendchannel", "1", "sendtime", date("2024-01-01"), "sender", sender);
        save("soefam_reminderrecord", "bizobj", first.getPkValue(), "msgbatchid", 8L, "sendchannel", "2", "sendtime", date("2024-02-01"), "sender", sender);
        ListView list = inStockList();

        assertEquals(2, list.getPackagedRows().get(0).get("remindercount"));
        assertEquals(0, list.getPackagedRows().get(1).get("remindercount"));
        // A zero count opens nothing. A non-zero count opens soefam_announcement and puts first's
        // key into the app cache under the list's page id followed by fid.
        Host.clickHyperLink(list, 1, "remindercount");
        assertTrue(list.getChildren().isEmpty());
        Host.clickHyperLink(list, 0, "remindercount");
        assertEquals("soefam_announcement", list.getChildren().get(0).getMeta().getId());
        assertEquals(first.getPkValue(), AppCache.get("cache_soefam_pkidlist").get(list.getPageId() + "fid", Long.class));
    }

    @Test
    void thePickerShowsTheCertificateNumberOnlyWhenAsked() {
        certificate("王五", "B", "B", "certinfo", save("soefam_certinfo", "certnumber", "E123"));
        // Row 2 is the certificate that has a certinfo. Without isShowCertNumber, the certificate
        // number is absent from the packaged row.
        ListShowParameter parameter = new CertificateserFormService().getCertificateListShowParameter(null, "证照", null);
        ListView picker = (ListView) Host.open(parameter, null);
        assertFalse(picker.getPackagedRows().get(2).containsKey("certinfo.certnumber"));

        // Setting the parameter to 1 and opening the picker again adds the number column with the
        // stored value.
        parameter.setCustomParam("isShowCertNumber", "1");
        picker = (ListView) Host.open(parameter, null);
        assertEquals("E123", picker.getPackagedRows().get(2).get("certinfo.certnumber"));
    }
}
