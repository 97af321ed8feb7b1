/*
 * Works the in-stock and not-in-stock certificate lists through the host. It covers row order by
 * the cadre file's sort number, columns derived from the latest application and the latest
 * registered records, hyperlinks, the registration boxes opened on the selected rows, the stock
 * moves those boxes make, and the export. Each test starts from two stock B, manage B
 * certificates: first, with sort number 1, and later, with sort number 2. later is saved before
 * first, so first reaching the top comes from sorting, not from insertion order. The lists are
 * opened only after the data they must show has been saved.
 */
package kd.sihc.soefam.formplugin.web.certificate.list;

import static kd.sihc.soefam.formplugin.web.certificate.list.CertificateListData.certificate;
import static kd.sihc.soefam.formplugin.StoreData.date;
import static kd.sihc.soefam.formplugin.web.certificate.list.CertificateListData.inStockList;
import static kd.sihc.soefam.formplugin.web.certificate.list.CertificateListData.notInStockList;
import static kd.sihc.soefam.formplugin.web.certificate.list.CertificateListData.page;
import static kd.sihc.soefam.formplugin.StoreData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * The certificate lists: their order, derived columns, application link, registration boxes and export.
 */
class CertificateMgListPluginTest {

    /**
     * The certificate with cadre-file sort number 2, expected as the second row of the in-stock
     * list.
     */
    private DynamicObject later;

    /**
     * The certificate with sort number 1, expected as row 0 and used as the selected or linked row
     * in most tests.
     */
    private DynamicObject first;

    @BeforeEach
    void putCertificatesInTheStore() {
        Store.clear();
        later = certificate("李四", "B", "B", "filperson.cadrefile", save("soebs_cadrefile", "rulesortnum", 2));
        first = certificate("张三", "B", "B", "filperson.cadrefile", save("soebs_cadrefile", "rulesortnum", 1));
    }

    /**
     * Saves a registration record with its date field, latest flag and register state 1. The tests
     * below show that a record with latest flag 0 or with register state 0 is left out of the date
     * columns.
     */
    private static DynamicObject record(String entity, DynamicObject certificate, String dateField, String date, String latest) {
        return save(entity, "certificate", certificate, dateField, date(date), "latestrecord", latest, "registerstate", "1");
    }

    /**
     * Sets the stock status on every given certificate and saves them in one call; a list that is
     * already open keeps its rows until it reloads.
     */
    private static void setStockStatus(String stockStatus, DynamicObject... certificates) {
        for (DynamicObject certificate : certificates) {
            certificate.set("stockstatus", stockStatus);
        }
        SaveServiceHelper.save(certificates);
    }

    @Test
    void rowsFollowTheSortNumbersAndShowTheLatestApplicationTypeAndRecordDates() {
        // recentfaid holds the primary key of the application, and the recentfatext column shows
        // that application's applyformtype, here B.
        first.set("recentfaid", save("soefam_faapplication", "applyformtype", "B").getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{first});
        // Two storage records for first: the 2023 one is not the latest, so warehousingdate takes
        // 2024-03-01 from the second.
        record("soefam_certinreg", first, "storagedate", "2023-01-01", "0");
        record("soefam_certinreg", first, "storagedate", "2024-03-01", "1");
        record("soefam_certlentoutreg", first, "lenddate", "2024-04-01", "1");
        // Latest, but with register state 0, so later's receivedate stays null.
        save("soefam_certlentoutreg", "certificate", later, "lenddate", date("2024-04-02"), "latestrecord", "1", "registerstate", "0");
        record("soefam_certreturnreg", first, "returndate", "2024-05-01", "1");
        record("soefam_certoutreg", later, "outdate", "2024-06-01", "1");

        ListView list = inStockList();

        // first sorts ahead of later because its cadre file's sort number is 1.
        assertEquals(first.getPkValue(), list.getRows().get(0).getPkValue());
        Map<String, Object> row = list.getPackagedRows().get(0);
        assertEquals("B", row.get("recentfatext"));
        assertEquals("2024-03-01", row.get("warehousingdate"));
        assertEquals("2024-04-01", row.get("receivedate"));
        assertEquals("2024-05-01", row.get("returndate"));
        // first has no out record, so its outdate is null; later's 2024-06-01 out record shows
        // only on later's row.
        assertNull(row.get("outdate"));
        Map<String, Object> laterRow = list.getPackagedRows().get(1);
        assertNull(laterRow.get("receivedate"));
        assertEquals("2024-06-01", laterRow.get("outdate"));
    }

    @Test
    void theApplicationLinkOpensTheLatestApplicationInItsForm() {
        // The link chooses the bill form from applyformtype: type C is expected to open
        // soefam_onbusabroad, with this application's key as pkId.
        Object application = save("soefam_faapplication", "applyformtype", "C").getPkValue();
        first.set("recentfaid", application);
        SaveServiceHelper.save(new DynamicObject[]{first});
        ListView list = inStockList();

        Host.clickHyperLink(list, 0, "recentfatext");

        // The opened bill is the list's first child, because nothing else was opened from this
        // list before the click.
        FormView bill = list.getChildren().get(0);
        assertEquals("soefam_onbusabroad", bill.getMeta().getId());
        assertEquals(application, ((BillShowParameter) bill.getFormShowParameter()).getPkId());
        // The person's head picture is stored before the name link is clicked; the detail caption
        // is the fixed prefix followed by the person's name.
        DynamicObject holder = first.getDynamicObject("filperson").getDynamicObject("person");
        holder.set("headsculpture", "zs.jpg");
        Store.save(holder);
        assertEquals("证照详情-张三", Host.clickHyperLink(list, 0, "filperson.person.name").getFormShowParameter().getCaption());
    }

    @Test
    void eachRegistrationOpensItsBoxOnTheSelectedCertificates() {
        // LinkedHashMap keeps the operations in the order they were put, so the boxes open in that
        // order across the loop.
        Map<String, String> boxes = new LinkedHashMap<>();
        boxes.put("replace", "soefam_certreplaceregbox");
        boxes.put("outreg", "soefam_certoutregbox");
        boxes.put("regloan", "soefam_certlentoutregbox");
        boxes.put("regterminloan", "soefam_certoverregbox");
        boxes.put("returnreg", "soefam_certreturnregbox");
        ListView list = inStockList();
        for (Map.Entry<String, String> box : boxes.entrySet()) {
            // Both rows are selected again before each operation, and the box just opened is read
            // as the last child of the list.
            Host.selectRows(list, 0, 1);
            Host.operate(list, box.getKey());
            FormView opened = list.getChildren().get(list.getChildren().size() - 1);
            assertEquals(box.getValue(), opened.getMeta().getId());
            // idList holds the keys of the selected certificates in row order, first before later.
            assertEquals(Arrays.asList(first.getPkValue(), later.getPkValue()), opened.getFormShowParameter().getCustomParam("idList"));
        }
        // A stock A certificate gives the not-in-stock list a row to select, because the setup
        // certificates are stock B.
        certificate("王五", "A", "B");
        ListView notInStock = notInStockList();
        // Run with nothing selected, regstore posts the tip as the list's only notification.
        Host.operate(notInStock, "regstore");
        assertEquals(Collections.singletonList("tip: 请选择要执行的数据。"), notInStock.getNotifications());
        Host.selectRows(notInStock, 0);
        Host.operate(notInStock, "notinreg");
        assertEquals("soefam_certnotinregbox", notInStock.getChildren().get(0).getMeta().getId());
    }

    @Test
    void endingACustodyTerminatesThePendingLendAndHandsItsIdToTheList() {
        Object trip = save("soefam_faapplication", "applyformtype", "B").getPkValue();
        // A pending lend registration (state 0) for first, linked to a travel application of type
        // B.
        DynamicObject pending = save("soefam_certlentoutreg", "certificate", first, "faid", trip, "registerstate", "0");
        ListView list = inStockList();
        Host.selectRows(list, 0);
        Host.operate(list, "regterminloan");

        // Confirming the terminate box sets that lend record's registerstate to 2 and hands its
        // key to the list as the close callback's return data.
        Host.click(list.getChildren().get(0), "btnok");

        assertEquals("2", Store.load("soefam_certlentoutreg", pending.getPkValue()).getString("registerstate"));
        assertEquals(Collections.singletonList(pending.getPkValue()), list.getClosedCallBacks().get(0).getReturnData());
    }

    @Test
    void aRegistrationOpensItsBoxOnThePassedCertificatesAndTheListAndMenuRefreshWhenItCloses() {
        // Two stock A certificates make the not-in-stock count 2 before anything changes.
        DynamicObject notIn = certificate("王五", "A", "B");
        DynamicObject handled = certificate("钱七", "A", "B");
        ListView list = notInStockList();
        FormView menu = (FormView) list.getParentView();
        assertEquals("待入库 ( 2 ) ", menu.getModel().getValue("activelabel0"));

        // handled is moved to stock B after the list loaded, so it is still a selected row.
        // regstore drops it and passes only notIn to the box, and posts no notification.
        setStockStatus("B", handled);
        Host.selectRows(list, 0, 1);
        Host.operate(list, "regstore");

        assertTrue(list.getNotifications().isEmpty());
        FormView box = list.getChildren().get(0);
        assertEquals("soefam_certinregbox", box.getMeta().getId());
        assertEquals(Collections.singletonList(notIn.getPkValue()), box.getFormShowParameter().getCustomParam("idList"));
        // Stored while the box is open. Closing the box reloads the list to 3 rows (notIn and the
        // two new ones) and recounts the menu label to 3.
        certificate("赵六", "A", "B");
        certificate("孙八", "A", "B");
        box.close();
        assertEquals(3, list.getRows().size());
        assertEquals("待入库 ( 3 ) ", menu.getModel().getValue("activelabel0"));
    }

    @Test
    void stockInAndOutThroughTheBoxesMoveTheCertificatesBetweenTheMenusCountsAndLists() {
        // Stock A, manage A, so these two are the only rows of the not-in-stock list; first and
        // later are stock B.
        certificate("王五", "A", "A");
        certificate("赵六", "A", "A");
        ListView notIn = notInStockList();
        FormView menu = (FormView) notIn.getParentView();
        Host.selectRows(notIn, 0, 1);
        Host.operate(notIn, "regstore");
        FormView inBox = notIn.getChildren().get(0);
        // Only row 1 of the box gets a storage date, so exactly one in-stock row shows 2025-03-01.
        inBox.getModel().setValue("storagedate", date("2025-03-01"), 1);
        Host.click(inBox, "btnok");

        assertTrue(notIn.getRows().isEmpty());
        assertEquals("待入库 ( 0 ) ", menu.getModel().getValue("activelabel0"));
        // The not-in-stock count drops to 0, and 4 = first and later plus the two just stocked in.
        assertEquals("已入库 ( 4 ) ", menu.getModel().getValue("activelabel1"));
        ListView inStock = inStockList();
        assertEquals(1, inStock.getPackagedRows().stream().filter(row -> "2025-03-01".equals(row.get("warehousingdate"))).count());

        // Stocking out the top two of the four in-stock rows leaves 2 rows and raises the out
        // count to 2; only row 0 of the box gets an out date.
        Host.selectRows(inStock, 0, 1);
        Host.operate(inStock, "outreg");
        FormView outBox = inStock.getChildren().get(0);
        outBox.getModel().setValue("outdate", date("2025-04-01"), 0);
        Host.click(outBox, "btnok");
        assertEquals(2, inStock.getRows().size());
        // The in-stock list sits in the stock-in menu, which sits in the certificate menu, so
        // reaching the out count takes two parent steps.
        FormView stockMenu = (FormView) inStock.getParentView().getParentView();
        assertEquals("已出库 ( 2 ) ", stockMenu.getModel().getValue("activelabel2"));
        Host.click(stockMenu, "flexactive2");
        assertEquals(1, ((ListView) page(stockMenu)).getPackagedRows().stream().filter(row -> "2025-04-01".equals(row.get("outdate"))).count());
    }

    @Test
    void whenEveryRowFailsTheErrorsNameTheCertificatesOfASeveralRowSelection() {
        // The list loads while both certificates are stock A, then both are set to B behind it, so
        // every selected row fails the not-in-stock check.
        setStockStatus("A", first, later);
        ListView list = notInStockList();
        // Others register them in stock while the list is open.
        setStockStatus("B", first, later);

        Host.selectRows(list, 0);
        Host.operate(list, "regstore");
        // With a single row the error carries no certificate name. With two rows each error is
        // prefixed by the person's name and the certificate type, and no box opens.
        Host.selectRows(list, 0, 1);
        Host.operate(list, "regstore");

        assertTrue(list.getChildren().isEmpty());
        assertEquals(Arrays.asList("error: 只有未入库的证照才能登记入库。", "error: 张三 护照：只有未入库的证照才能登记入库。",
                "error: 李四 护照：只有未入库的证照才能登记入库。"), list.getNotifications());
    }

    @Test
    void theExportWritesTheApplicationTypeNames() {
        // Types B and A become application type names in the third export column, in row order:
        // first, then later.
        first.set("recentfaid", save("soefam_faapplication", "applyformtype", "B").getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{first});
        later.set("recentfaid", save("soefam_faapplication", "applyformtype", "A").getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{later});

        List<List<Object>> rows = Host.exportList(inStockList());

        assertEquals("因私出国（境）申请单", rows.get(0).get(2));
        assertEquals("不出国（境）申请单", rows.get(1).get(2));
    }
}
