/*
 * Checks the certificate file register report soefam_certfilereg. storeCertificates uses
 * LedgerData to build three certificates and saves stock-in and stock-out records for them. Two
 * certificates are kept by a unit with a management range and one by a department without one.
 * Each test opens the report and compares rows through names, which joins each row's name and
 * register type. The tests cover row choice and order, filled columns, org permission on rows and
 * pickers, the org filter, and print and export.
 */
package kd.sihc.soefam.formplugin.web.foreledger;

import static kd.sihc.soefam.formplugin.StoreData.date;
import static kd.sihc.soefam.formplugin.web.foreledger.LedgerData.named;
import static kd.sihc.soefam.formplugin.StoreData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;

/**
 * The certificate file register: one row per stock-in or stock-out record of the permitted certificates.
 */
class CertFileRegTest {

    /**
     * The org of 张三 and 王五; granting it limits the rows to 张三's records.
     */
    private DynamicObject head;

    /**
     * The org of 李四; choosing it in the org filter leaves only 李四's row.
     */
    private DynamicObject branch;

    /**
     * The managing unit with an enabled range; it is the only unit the manageorg picker offers
     * once it is granted.
     */
    private DynamicObject unit;

    @BeforeEach
    void storeCertificates() {
        Store.clear();
        head = named("bos_org", "总部");
        branch = named("bos_org", "分部");
        unit = LedgerData.managedUnit("外事处");
        // Only 张三 gets a cadre file. For 李四, cadretypename comes from the HR cadre record of the
        // employee instead, which the row 1 assertion checks.
        DynamicObject cadreFile = save("soebs_cadrefile", "cadrecategory", named("soebs_cadrecategory", "中管干部"));
        DynamicObject zhang = LedgerData.certificate(head, unit, "张三", cadreFile, save("hrpi_employee", "number", "E1"));
        DynamicObject li = LedgerData.certificate(branch, unit, "李四", null, LedgerData.cadreEmployee("处级干部"));
        // 王五's certificate is kept by a department that has no management range, and its stock-in
        // never appears in any test's rows.
        DynamicObject wang = LedgerData.certificate(head, named("haos_adminorghr", "未管部门"), "王五", null, null);
        // The dates set the order. The newest is 张三's stock-out on 2024-02-01, then 李四's stock-in
        // on 2024-01-20, then 张三's stock-in on 2024-01-10, which gives "张三:出库,李四:入库,张三:入库".
        save("soefam_certinreg", "certificate", zhang, "storagedate", date("2024-01-10"));
        save("soefam_certoutreg", "certificate", zhang, "outdate", date("2024-02-01"));
        save("soefam_certinreg", "certificate", li, "storagedate", date("2024-01-20"));
        save("soefam_certinreg", "certificate", wang, "storagedate", date("2024-03-01"));
    }

    /**
     * Renders the rows as "name:regtype" joined by commas, so one string assertion checks both
     * membership and order.
     */
    private static String names(ReportView report) {
        return report.getRows().stream().map(r -> r.get("name") + ":" + r.get("regtype")).collect(Collectors.joining(","));
    }

    @Test
    void rowsAreTheStockRecordsOfManagedCertificatesNewestFirst() {
        ReportView report = (ReportView) Host.open("soefam_certfilereg");

        assertEquals("张三:出库,李四:入库,张三:入库", names(report));
        Map<String, Object> row = report.getRows().get(0);
        assertEquals("因私证照", row.get("controlclassify"));
        assertEquals("护照 E-张三 F-张三 P-张三 出入境管理局", row.get("concerttype") + " " + row.get("certnumber") + " "
                + row.get("onfilenum") + " " + row.get("number") + " " + row.get("signorg"));
        assertEquals("集团 外事部 专员 标准专员 职员", row.get("company") + " " + row.get("adminorg") + " "
                + row.get("position") + " " + row.get("stdposition") + " " + row.get("job"));
        assertEquals("总部 外事处 中管干部", row.get("listorg") + " " + row.get("listmanorg") + " " + row.get("cadretypename"));
        // On the stock-out row the storagedate column carries the outdate of the out record.
        assertEquals(date("2024-02-01"), row.get("storagedate"));
        assertEquals("处级干部", report.getRows().get(1).get("cadretypename"));
    }

    @Test
    void orgPermissionLimitsThePickersAndTheRows() {
        // Grants for user 1 on the head org and the unit. The assertions show the report then
        // keeps only 张三's two rows, because 李四's filing belongs to the branch org.
        save("perm_orggrant", "user", 1L, "org", head.getPkValue());
        save("perm_orggrant", "user", 1L, "org", unit.getPkValue());
        ReportView report = (ReportView) Host.open("soefam_certfilereg");

        assertEquals("张三:出库,张三:入库", names(report));
        ListView orgPicker = (ListView) Host.clickF7(report, "org");
        assertEquals("总部", orgPicker.getRows().stream().map(r -> r.getString("name")).collect(Collectors.joining(",")));
        ListView unitPicker = (ListView) Host.clickF7(report, "manageorg");
        assertEquals("外事处", unitPicker.getRows().stream().map(r -> r.getString("name")).collect(Collectors.joining(",")));
    }

    @Test
    void chosenOrgNarrowsTheRows() {
        ReportView report = (ReportView) Host.open("soefam_certfilereg");

        // The org filter takes an array of org keys. The new value takes effect only after
        // queryReport runs again.
        Host.setValue(report, "org", new Object[]{branch.getPkValue()});
        Host.queryReport(report);

        assertEquals("李四:入库", names(report));
    }

    @Test
    void printNeedsAnEnabledTemplateAndExportIsNamedWithTheDate() {
        // The only template has enable "0", so the print click returns false and posts a tip.
        // After an enabled template is saved, the same click succeeds.
        save("bas_manageprinttpl", "billformid", "soefam_certfilereg", "enable", "0", "name", "登记表");
        ReportView report = (ReportView) Host.open("soefam_certfilereg");

        assertFalse(Host.itemClick(report, "toolbarap", "baritemap"));
        assertEquals("tip: 没有设置打印模板，请在“基础服务云>公共设置>打印配置>维护打印模板”中进行设置。", report.getNotifications().get(0));

        save("bas_manageprinttpl", "billformid", "soefam_certfilereg", "enable", "1", "name", "登记表");
        assertTrue(Host.itemClick(report, "toolbarap", "baritemap"));
        // The export name is the report title, an underscore and today's date as yyyyMMdd, taken
        // when the assertion runs.
        assertEquals("因私因公出国（境）证照档案登记表_" + new SimpleDateFormat("yyyyMMdd").format(new Date()), Host.exportPrint(report));
    }
}
