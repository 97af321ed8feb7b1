/*
 * Checks the self-service side of official trip applications for the signed-in user. A new bill
 * takes the HR unit mapped to the admin org of the user's primary position. The user becomes the
 * first visitor row and cannot be deleted. The list shows only bills the user created or visits,
 * and new is refused for a user with no person record or while a trip is in progress.
 */
package kd.sihc.soefam.formplugin.web.onbusabroadapply;

import kd.sihc.soefam.formplugin.StoreData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.sihc.soebs.common.constants.rpc.HRCSRpcConstants;
import kd.sihc.soefam.formplugin.web.proutbapply.Applicants;

/**
 * The self-service form and list.
 */
class OnBusAbroadSelfPluginTest {

    private DynamicObject depEmp;

    @BeforeEach
    void setUp() {
        Applicants.reset();
        depEmp = Applicants.depEmp("张三");
    }

    @Test
    void aNewBillTakesTheHrUnitOfTheUsersMainPositionAndKeepsTheCreatorsRow() {
        Applicants.signIn(7L, depEmp);
        DynamicObject adminOrg = depEmp.getDynamicObject("adminorg");
        // A primary position relation in the user's admin org, plus an org-to-business-unit
        // mapping for the RPC constants' business type and object type, gives the HR unit that the
        // new bill is expected to use as its org.
        StoreData.save("hrpi_empposorgrel", "person", depEmp.getDynamicObject("person"), "isprimary", "1", "adminorg", adminOrg, "depemp", depEmp);
        StoreData.save("hrcs_orgbizbu", "adminorg", adminOrg, "biztype", HRCSRpcConstants.BIZ_TYPE, "bizobjtype", HRCSRpcConstants.BIZ_OBJ_TYPE,
                "hrbu", StoreData.save("haos_adminorghr", "name", "人力资源部"));

        FormView view = Host.openBill("soefam_onbusabroad_self", null);
        assertEquals("人力资源部", view.getModel().getDataEntity().getString("org.name"));
        assertTrue(view.getVisible().get("contentflex"));
        assertEquals("张三", view.getModel().getEntryEntity("vispersonentity").get(0).getString("visperson.name"));

        // Deleting the creator's row gives a tip and no confirm prompt, so one notification is
        // expected.
        Host.selectEntryRows(view, "vispersonentity", 0);
        Host.click(view, "sysindel");
        assertEquals("tip: 张三是单据创建人，不可删除。", view.getNotifications().get(0));
        assertEquals(1, view.getNotifications().size());
    }

    @Test
    void theListShowsOnlyTheBillsTheUserCreatedOrIsAVisitorOn() {
        DynamicObject li = Applicants.depEmp("李四");
        // C-001 lists the user. C-002 belongs to the second person but names user 7 as creator,
        // and the save persists that change. C-003 is neither, so the list is expected to show
        // exactly C-001 and C-002 in that order.
        OnBusData.bill("soefam_onbusabroad", "C-001", "A", depEmp);
        DynamicObject created = OnBusData.bill("soefam_onbusabroad", "C-002", "A", li);
        created.set("creator", 7L);
        SaveServiceHelper.save(new DynamicObject[]{created});
        OnBusData.bill("soefam_onbusabroad", "C-003", "A", li);
        Applicants.signIn(7L, depEmp);

        ListView list = Host.openList("soefam_onbusabroad_self");

        assertEquals(Arrays.asList("C-001", "C-002"), list.getRows().stream().map(row -> row.getString("billno")).collect(Collectors.toList()));
    }

    @Test
    void newIsRefusedForAnUnknownPersonOrAnOfficialTripInProgress() {
        // No user is signed in, so new fails with the error that person information could not be
        // read.
        ListView list = Host.openList("soefam_onbusabroad_self");
        assertFalse(list.invokeOperation("new").isSuccess());
        assertEquals("error: 获取人员信息异常，请联系管理员。", list.getNotifications().get(0));

        Applicants.signIn(7L, depEmp);
        // A bill made with C does not block new. One made with B does, and its error lands at
        // index 1, after the first error.
        OnBusData.bill("soefam_onbusabroad", "C-001", "C", depEmp);
        assertTrue(list.invokeOperation("new").isSuccess());
        OnBusData.bill("soefam_onbusabroad", "C-002", "B", depEmp);
        assertFalse(list.invokeOperation("new").isSuccess());
        assertEquals("error: 您当前已有进行中的因公出国（境）申请单“C-002”，不能再次发起申请。", list.getNotifications().get(1));
    }
}
