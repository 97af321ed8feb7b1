/*
 * Checks the certificate usage report soefam_certusagetable. storeLends saves two audited
 * applications. Type A has plan lend and return dates and a private reason, and type C has plan
 * leave and back dates and a task property. It then saves lends of two certificates against these
 * applications and one return. Tests compare the row names and columns, the isgoabroad filter, and
 * the print and export names.
 */
package kd.sihc.soefam.formplugin.web.foreledger;

import static kd.sihc.soefam.formplugin.StoreData.date;
import static kd.sihc.soefam.formplugin.web.foreledger.LedgerData.named;
import static kd.sihc.soefam.formplugin.StoreData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.report.ReportView;

/**
 * The certificate usage report: one row per lend record, with its return and its approved application.
 */
class CertUsageReportTest {

    @BeforeEach
    void storeLends() {
        Store.clear();
        DynamicObject org = named("bos_org", "总部");
        DynamicObject unit = LedgerData.managedUnit("外事处");
        DynamicObject cadreFile = save("soebs_cadrefile", "cadrecategory", named("soebs_cadrecategory", "中管干部"));
        DynamicObject zhang = LedgerData.certificate(org, unit, "张三", cadreFile, save("hrpi_employee", "number", "E1"));
        DynamicObject li = LedgerData.certificate(org, unit, "李四", null, LedgerData.cadreEmployee("处级干部"));
        // The type A application, audited 2024-03-01, with two countries. Its plan lend and return
        // dates fill the combined plan date columns.
        Object visit = save("soefam_faapplication", "auditstatus", "C", "auditdate", date("2024-03-01"),
                "gotocountry", LedgerData.countries("美国", "英国"), "planlenddate", date("2024-03-05"),
                "planreturndate", date("2024-03-20"), "abrreasonprivate", named("soefam_abrreason", "探亲"),
                "applyformtype", "A").getPkValue();
        // The type C application, audited 2024-04-01. It uses planleavedate and planbackdate and a
        // task property instead of a private reason.
        Object mission = save("soefam_faapplication", "auditstatus", "C", "auditdate", date("2024-04-01"),
                "gotocountry", LedgerData.countries("日本"), "planleavedate", date("2024-04-10"),
                "planbackdate", date("2024-04-15"), "abrtaskprop", named("soefam_abrtaskprop", "考察"),
                "applyformtype", "C").getPkValue();
        // Only this lend of 张三 gets a matching return, with goabroad "1".
        save("soefam_certlentoutreg", "certificate", zhang, "faid", visit, "lenddate", date("2024-03-04"), "registerstate", "1");
        save("soefam_certreturnreg", "certificate", zhang, "faid", visit, "returndate", date("2024-03-21"), "goabroad", "1");
        save("soefam_certlentoutreg", "certificate", li, "faid", mission, "lenddate", date("2024-04-09"), "registerstate", "0");
        // A second lend of 张三 with registerstate "2". Because the report shows only "李四,张三", this
        // lend produces no row.
        save("soefam_certlentoutreg", "certificate", zhang, "faid", mission, "lenddate", date("2024-04-09"), "registerstate", "2");
    }

    /**
     * Joins only the name column, so row order is part of every assertion.
     */
    private static String names(ReportView report) {
        return report.getRows().stream().map(r -> (String) r.get("name")).collect(Collectors.joining(","));
    }

    @Test
    void rowsAreTheLendsWithTheirReturnAndApplicationNewestAuditFirst() {
        ReportView report = (ReportView) Host.open("soefam_certusagetable");

        // 李四's lend belongs to the application audited 2024-04-01, so it comes before 张三's visit
        // audited 2024-03-01.
        assertEquals("李四,张三", names(report));
        Map<String, Object> mission = report.getRows().get(0);
        // For the type C row, the abrreasonprivate column shows the task property (考察), and the
        // plan dates come from planleavedate and planbackdate.
        assertEquals("日本 考察 处级干部", mission.get("gotocountry") + " " + mission.get("abrreasonprivate") + " " + mission.get("cadretypename"));
        assertEquals(date("2024-04-10"), mission.get("planlendorleavedate"));
        assertEquals(date("2024-04-15"), mission.get("planreturnorbackdate"));
        // No return was saved for the mission lend, so returndate stays null.
        assertNull(mission.get("returndate"));
        Map<String, Object> visit = report.getRows().get(1);
        // The two countries of the visit are joined with a comma. The value of goabroad comes from
        // the return record.
        assertEquals("美国,英国 探亲 中管干部 1", visit.get("gotocountry") + " " + visit.get("abrreasonprivate") + " "
                + visit.get("cadretypename") + " " + visit.get("goabroad"));
        assertEquals("护照 E-张三 总部 外事处 外事部", visit.get("concerttype") + " " + visit.get("certnumber") + " "
                + visit.get("listorg") + " " + visit.get("listmanorg") + " " + visit.get("adminorg"));
        assertEquals(date("2024-03-05"), visit.get("planlendorleavedate"));
        assertEquals(date("2024-03-21"), visit.get("returndate"));
    }

    @Test
    void oneChosenGoAbroadValueFiltersAndTwoKeepEveryRow() {
        ReportView report = (ReportView) Host.open("soefam_certusagetable");

        // The value ",1," holds one chosen value wrapped in commas, and it keeps only the lend
        // whose return has goabroad "1". The value "1,0" has both options chosen, and every row
        // comes back, including 李四's lend, which has no return.
        Host.setValue(report, "isgoabroad", ",1,");
        Host.queryReport(report);
        assertEquals("张三", names(report));

        Host.setValue(report, "isgoabroad", "1,0");
        Host.queryReport(report);
        assertEquals("李四,张三", names(report));
    }

    @Test
    void printNeedsATemplateAndExportsAreNamedWithTheDate() {
        ReportView report = (ReportView) Host.open("soefam_certusagetable");

        // No print template is stored yet, so print is refused with a tip. Excel export does not
        // depend on a template.
        assertFalse(Host.itemClick(report, "toolbarap", "baritemap"));
        assertEquals("tip: 没有设置打印模板，请在“打印”->“设置”中进行设置。", report.getNotifications().get(0));

        // Excel export and, after an enabled template is saved, print export both use the same
        // dated name.
        String name = "因私因公出国（境）证照使用情况明细表_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertEquals(name, Host.exportExcel(report));
        save("bas_manageprinttpl", "billformid", "soefam_certusagetable", "enable", "1", "name", "明细表");
        assertEquals(name, Host.exportPrint(report));
    }
}
