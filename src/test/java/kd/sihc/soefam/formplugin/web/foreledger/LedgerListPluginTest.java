/*
 * Checks that clicking an entry's name link in the soefam_ledgerlist list, opened under the soefam
 * home form, opens that entry's report as a child form in a new main tab.
 */
package kd.sihc.soefam.formplugin.web.foreledger;

import kd.sihc.soefam.formplugin.StoreData;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;

/**
 * The ledger list opens the report of the clicked entry.
 */
class LedgerListPluginTest {

    @BeforeEach
    void clearStore() {
        Store.clear();
    }

    @Test
    void entryLinkOpensItsReportInANewTab() {
        // The ids fix the row order. Row 1, 证照使用情况明细表, is expected to open soefam_certusagetable.
        StoreData.save("soefam_ledgerlist", "id", 1L, "name", "证照档案登记表");
        StoreData.save("soefam_ledgerlist", "id", 2L, "name", "证照使用情况明细表");
        FormView home = Host.open("soefam");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("soefam_ledgerlist");
        ListView list = (ListView) Host.open(parameter, home);

        // Clicks the name link of the second list row.
        Host.clickHyperLink(list, 1, "name");

        // Exactly one child form must be opened, and it must be a ReportView.
        assertEquals(1, list.getChildren().size());
        FormView report = list.getChildren().get(0);
        assertEquals("soefam_certusagetable", report.getMeta().getId());
        assertEquals(ShowType.MainNewTabPage, report.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(ReportView.class, report.getClass());
    }
}
