/*
 * Checks the two workbench pie cards: one counts foreign-affairs applications in approval by form
 * type, the other counts certificates in stock by control class. Each test starts from an empty
 * store and puts bills or rows in it with Host operations or StoreData.save. It then opens the
 * card and compares the first pie series, rendered by items as "name: item=value, …", and the
 * count labels. Org grants and a denied grant show that both cards count only what the current
 * user may query.
 */
package kd.sihc.soefam.formplugin.web.workbench;

import static kd.sihc.soefam.formplugin.StoreData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class ChartCardPluginsTest {

    @BeforeEach
    void clearTheStore() {
        Store.clear();
    }

    private static void certificate(DynamicObject type, String stockStatus) {
        DynamicObject certificate = save("soefam_certificate", "stockstatus", stockStatus);
        certificate.set("concerttype", type);
        SaveServiceHelper.save(new DynamicObject[]{certificate});
    }

    /**
     * Only the first series is read; the refresh test checks on its own that there is just one.
     */
    private static String items(FormView view) {
        PieSeries series = view.<PieChart>getControl("piechartap").getSeries().get(0);
        return series.getName() + ": " + Arrays.stream(series.getData())
                .map(item -> item.getName() + "=" + item.getValue()).collect(Collectors.joining(", "));
    }

    private static String label(FormView view, String key) {
        return view.<Label>getControl(key).getText();
    }

    @Test
    void applicationsPieCountsTheApplicationsInApprovalByType() {
        Host.openMobileBill("soefam_notgac_m", null).invokeOperation("submit");
        Host.openBill("soefam_proutbapply_self", null).invokeOperation("submit");
        Host.openBill("soefam_onbusabroad", null).invokeOperation("submit");
        // This bill is only saved, not submitted, so it is not in approval; the expected totals
        // below leave it out.
        Host.openBill("soefam_proutbapply", null).invokeOperation("save");
        save("soefam_faapplication", "applyformtype", "B", "processstatus", "B");
        // Status C keeps this type C row out of the count. The type B row in status B above is the
        // second private application: the submitted self form plus that row gives 因私 = 2.
        save("soefam_faapplication", "applyformtype", "C", "processstatus", "C");

        FormView view = Host.open("soefam_inappfabillcard");
        assertEquals("审批中外事申请类型分布: 不出国（境）申请单=1, 因私出国（境）申请单=2, 因公出国（境）申请单=1", items(view));
        assertEquals("1", label(view, "labelapa"));
        assertEquals("2", label(view, "labelapb"));
        assertEquals("1", label(view, "labelapc"));
    }

    @Test
    void applicationsPieCountsOnlyTheApplicationsOfOrgsWhereTheUserMayQueryThem() {
        DynamicObject seen = save("haos_adminorghr", "name", "一处");
        for (String entity : new String[]{"soefam_faapplication", "soefam_proutbapply"}) {
            save(PermissionServiceHelper.ORG_GRANT, "user", RequestContext.get().getCurrUserId(), "org", seen.getPkValue(),
                    "entity", entity);
        }
        // A bill submitted on the PC form takes the first org where the user holds the form's right.
        Host.openBill("soefam_proutbapply", null).invokeOperation("submit");
        // This row sits in 二处, where the user holds no grant, so labelapb counts only the bill
        // submitted in 一处.
        save("soefam_faapplication", "applyformtype", "B", "processstatus", "B", "org", save("haos_adminorghr", "name", "二处"));

        assertEquals("1", label(Host.open("soefam_inappfabillcard"), "labelapb"));
    }

    @Test
    void certificatesPieSplitsTheCertificatesInStockByControlClassAndRefreshReloads() {
        DynamicObject privateType = save("soefam_concerttype", "controlclassify", "1");
        DynamicObject publicType = save("soefam_concerttype", "controlclassify", "0");
        certificate(privateType, "B");
        // Stock statuses B and C both count as in stock, so the private type reaches 2, while the
        // public certificate in status A counts 0.
        certificate(privateType, "C");
        certificate(publicType, "A");

        FormView view = Host.open("soefam_incertypedistricard");
        assertEquals("在库证照类型分布: 因私证照=2, 因公证照=0", items(view));
        assertEquals("2", label(view, "labelcer1"));
        assertEquals("0", label(view, "labelcer0"));

        // This public certificate in status B is added after the card opened, so it shows up only
        // through the refresh.
        certificate(publicType, "B");
        Host.click(view, "refreshap");
        // The refresh must replace the series, not add a second one.
        assertEquals(1, view.<PieChart>getControl("piechartap").getSeries().size());
        assertEquals("在库证照类型分布: 因私证照=2, 因公证照=1", items(view));
        assertEquals("1", label(view, "labelcer0"));
    }

    @Test
    void withoutTheQueryRightOnCertificatesThePieIsEmpty() {
        certificate(save("soefam_concerttype", "controlclassify", "1"), "B");
        // An explicit grant with allow false on the certificate entity for the current user. It
        // leaves both slices at 0, although a private certificate in stock exists.
        DynamicObject grant = save(PermissionServiceHelper.GRANT, "entity", "soefam_certificate", "permitem", "47150e89000000ac");
        grant.set("user", RequestContext.get().getCurrUserId());
        grant.set("allow", false);
        SaveServiceHelper.save(new DynamicObject[]{grant});

        FormView view = Host.open("soefam_incertypedistricard");
        assertEquals("在库证照类型分布: 因私证照=0, 因公证照=0", items(view));
    }
}
