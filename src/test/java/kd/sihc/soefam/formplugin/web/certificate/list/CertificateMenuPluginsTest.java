/*
 * Drives the certificate menu and its nested stock-in menu through the host and checks the status
 * counts in their labels, the list each one shows in the filingslist container, and the recount
 * after refresh_data. The setup stores eight certificates whose person names describe the case
 * each one covers, plus an org grant and a data rule for user 1. Each count is therefore the
 * number of rows left after the org, data-rule and init-publication filters. page() always takes
 * the last child a menu shows, so it is read again after every click that changes the page.
 */
package kd.sihc.soefam.formplugin.web.certificate.list;

import static kd.sihc.soefam.formplugin.web.certificate.list.CertificateListData.certificate;
import static kd.sihc.soefam.formplugin.web.certificate.list.CertificateListData.openMenu;
import static kd.sihc.soefam.formplugin.web.certificate.list.CertificateListData.page;
import static kd.sihc.soefam.formplugin.StoreData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The certificate menu and its stock-in menu: counts by status within the user's rights, pages in the container.
 */
class CertificateMenuPluginsTest {

    @BeforeEach
    void putCertificatesInTheStore() {
        // Exact counts are compared below, so rows left by earlier tests must be gone before the
        // setup stores its own.
        Store.clear();
        certificate("待入库", "A", "A", "org", 1L);
        certificate("待借出", "B", "B", "org", 1L);
        certificate("待归还待出库", "C", "C", "org", 1L);
        certificate("已出库", "D", "A", "org", 1L);
        // Stock B with init data source 1 and init status 2 is counted among the in-stock
        // certificates, while the next one, with init status 1, is left out of every count.
        certificate("已发布的初始化", "B", "A", "org", 1L, "initdatasource", "1", "initstatus", "2");
        certificate("未发布的初始化", "B", "B", "org", 1L, "initdatasource", "1", "initstatus", "1");
        // Same statuses as the first certificate but in org 2, and only org 1 is granted to user 1
        // below, so the not-in-stock label stays at 1.
        certificate("别的组织", "A", "A", "org", 2L);
        // Its secret value 1 falls outside the data rule stored below, so it is missing from the
        // in-stock total of 3.
        certificate("规则之外", "B", "B", "org", 1L, "secret", "1");
        save(PermissionServiceHelper.ORG_GRANT, "user", 1L, "org", 1L);
        save(PermissionServiceHelper.DATA_RULE, "user", 1L, "entity", "soefam_certificate", "property", "secret", "value", "");
    }

    @Test
    void menusCountByStatusWithinRightsAndPublishedDataAndShowTheirPagesInTheContainer() {
        // Without a default active menu, the last page of the certificate menu is the stock-in
        // menu, shown in the filingslist container.
        FormView menu = openMenu(null);

        assertEquals("待入库 ( 1 ) ", menu.getModel().getValue("activelabel0"));
        // 3 = the B/B certificate, the C/C certificate and the published init certificate; the
        // unpublished init certificate and the one outside the rule, both stock B, are not
        // counted.
        assertEquals("已入库 ( 3 ) ", menu.getModel().getValue("activelabel1"));
        assertEquals("已出库 ( 1 ) ", menu.getModel().getValue("activelabel2"));
        FormView recMenu = page(menu);
        assertEquals("soefam_certificaterecmenu", recMenu.getMeta().getId());
        assertEquals("filingslist", recMenu.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals(ShowType.InContainer, recMenu.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("全部 ( 3 ) ", recMenu.getModel().getValue("text_nolimit"));
        // Only the B/B certificate is counted as to be lent, because the published init one has
        // manage status A. The C/C certificate is counted under both return and ship-out, so the
        // three tabs need not add up to the total.
        assertEquals("待借出 ( 1 ) ", recMenu.getModel().getValue("text_lend"));
        assertEquals("待归还 ( 1 ) ", recMenu.getModel().getValue("text_return"));
        assertEquals("待出库 ( 1 ) ", recMenu.getModel().getValue("text_shipout"));
        ListView received = (ListView) page(recMenu);
        assertEquals("soefam_certificatereceive", received.getBillFormId());
        assertEquals("filingslist", received.getFormShowParameter().getOpenStyle().getTargetKey());

        // A tab or flex-panel click replaces the last page of that menu, so the list is fetched
        // again with page() after each click.
        Host.click(recMenu, "tablend");
        assertEquals("soefam_certificatelend", ((ListView) page(recMenu)).getBillFormId());
        Host.click(menu, "flexactive2");
        assertEquals("soefam_certificateout", ((ListView) page(menu)).getBillFormId());
    }

    @Test
    void refreshDataRecountsBothMenus() {
        FormView menu = openMenu(null);
        FormView recMenu = page(menu);
        // Stored after both menus were opened, so their labels keep the old counts until the
        // refresh operation runs.
        certificate("新入库", "B", "B", "org", 1L);

        // Running refresh_data on the nested menu recounts the parent menu as well, as the
        // activelabel1 check shows.
        Host.operate(recMenu, "refresh_data");

        assertEquals("全部 ( 4 ) ", recMenu.getModel().getValue("text_nolimit"));
        assertEquals("待借出 ( 2 ) ", recMenu.getModel().getValue("text_lend"));
        assertEquals("已入库 ( 4 ) ", menu.getModel().getValue("activelabel1"));

        // the stock-in menu shown on its own recounts itself
        FormView alone = Host.open("soefam_certificaterecmenu");
        // The stock-in menu opened without a parent still recounts itself: the earlier 4 in-stock
        // certificates plus this one give 5.
        certificate("又入库", "B", "B", "org", 1L);
        Host.operate(alone, "refresh_data");
        assertEquals("全部 ( 5 ) ", alone.getModel().getValue("text_nolimit"));
    }

    /**
     * Compares the person names of the list rows, in row order, with the expected names, and
     * checks that the label ends with their count, so a list and its label are verified together.
     */
    private static void assertListShowsWhatTheMenuCounts(FormView menu, String label, String... names) {
        ListView list = (ListView) page(menu);
        assertEquals(Arrays.asList(names), list.getRows().stream().map(r -> r.getString("filperson.person.name")).collect(Collectors.toList()));
        assertTrue(menu.getModel().getValue(label).toString().endsWith(" ( " + names.length + " ) "));
    }

    @Test
    void eachListShowsThePublishedCertificatesThatItsMenuCountsWithinRights() {
        FormView menu = openMenu("flexactive0");
        assertListShowsWhatTheMenuCounts(menu, "activelabel0", "待入库");
        Host.click(menu, "flexactive2");
        assertListShowsWhatTheMenuCounts(menu, "activelabel2", "已出库");
        Host.click(menu, "flexactive1");
        FormView recMenu = page(menu);
        // The all tab lists the three counted in-stock certificates in this order; the C/C
        // certificate appears again under both the return tab and the ship-out tab below.
        assertListShowsWhatTheMenuCounts(recMenu, "text_nolimit", "待借出", "待归还待出库", "已发布的初始化");
        Host.click(recMenu, "tablend");
        assertListShowsWhatTheMenuCounts(recMenu, "text_lend", "待借出");
        Host.click(recMenu, "tabreturn");
        assertListShowsWhatTheMenuCounts(recMenu, "text_return", "待归还待出库");
        Host.click(recMenu, "tabshipout");
        assertListShowsWhatTheMenuCounts(recMenu, "text_shipout", "待归还待出库");
    }
}
