/*
 * Exercises the filing-person lists through the Host harness: adding employees to the
 * pending-entry list through a picker and the soefam_addfilper box, adding filing persons to the
 * pending-exit list, ignoring, and auditing in and out. State lives in the listtype, effstatus and
 * filingstatus fields of soefam_filpermanage records, which tests reload from the store to see
 * what an operation wrote. Permission denials and a licence check stop operations before their
 * effect takes place. Auditing out also dispatches a rule task and feeds the menu counters. The
 * store is cleared before each test.
 */
package kd.sihc.soefam.formplugin.web.filingsperson;

import static kd.sihc.soefam.formplugin.web.filingsperson.FilPersonTestData.deny;
import static kd.sihc.soefam.formplugin.web.filingsperson.FilPersonTestData.employee;
import static kd.sihc.soefam.formplugin.web.filingsperson.FilPersonTestData.filingPerson;
import static kd.sihc.soefam.formplugin.web.filingsperson.FilPersonTestData.manageOrg;
import static kd.sihc.soefam.formplugin.web.filingsperson.FilPersonTestData.named;
import static kd.sihc.soefam.formplugin.web.filingsperson.FilPersonTestData.personType;
import static kd.sihc.soefam.formplugin.web.filingsperson.FilPersonTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sihc.soefam.formplugin.StoreData;

/**
 * The pending-entry and pending-exit lists of filing persons.
 */
class FilPersonListPluginTest {

    @BeforeEach
    void clearStore() {
        Store.clear();
    }

    /**
     * Newest child page of a view, that is, the picker, box or list the last action opened.
     */
    private static FormView lastChild(FormView view) {
        return view.getChildren().get(view.getChildren().size() - 1);
    }

    /**
     * Reloads the record, so the list type reflects what an operation stored rather than the
     * object the test holds.
     */
    private static String listType(DynamicObject record) {
        return BusinessDataServiceHelper.loadSingle(record.getPkValue(), "soefam_filpermanage").getString("listtype");
    }

    @Test
    void addingEmployeesCreatesPendingEntryRecordsWithTheirTypeUnitAndCadreCategory() {
        DynamicObject zhang = employee("张三");
        DynamicObject li = employee("李四");
        // Only the unit created with "1" is later offered by the unit picker and prefilled as the
        // unit of the added rows.
        DynamicObject unit = manageOrg("外事一处", "1");
        manageOrg("外事二处", "0");
        DynamicObject type = personType("涉密人员");
        // 张三 gets a cadre file with category 中管干部, while 李四 has only an hrpi_empcadre type; both
        // values reach the cadre-category column.
        DynamicObject cadre = named("soebs_cadrefile", null);
        cadre.set("employee", zhang);
        cadre.set("cadrecategory", save(named("soebs_cadrecategory", "中管干部")));
        cadre.set("datastatus", "1");
        save(cadre);
        DynamicObject empCadre = named("hrpi_empcadre", null);
        empCadre.set("employee", li);
        empCadre.set("cadretype", named("hrpi_cadretype", "处级干部"));
        save(empCadre);
        // Moves 张三's existing position-org relation to the 一部 admin org and gives him job level
        // 七级, which the list shows as rank.
        DynamicObject dept = save(named("haos_adminorghr", "一部"));
        DynamicObject zhangJob = BusinessDataServiceHelper.load("hrpi_empposorgrel", "adminorg", new QFilter("employee", "=", zhang.getPkValue()).toArray())[0];
        zhangJob.set("adminorg", dept);
        save(zhangJob);
        DynamicObject jobRel = named("hrpi_empjobrel", null);
        jobRel.set("employee", zhang);
        jobRel.set("joblevel", named("hbjm_joblevelhr", "七级"));
        save(jobRel);

        ListView list = Host.openList("soefam_filperlist");
        // Column 1 is fixed; the add click returns false and opens an hrpi_employee picker.
        assertTrue(list.getListColumns().get(1).isFixed());
        assertFalse(Host.itemClick(list, "toolbarap", "tbladd"));
        ListView picker = (ListView) lastChild(list);
        assertEquals("hrpi_employee", ((ListShowParameter) picker.getFormShowParameter()).getBillFormId());
        // Picking both employees opens the add box with one row each, prefilled with the unit and
        // the cadre category.
        Host.pick(picker, 0, 1);

        FormView box = lastChild(list);
        assertEquals("soefam_addfilper", box.getMeta().getId());
        assertEquals(2, box.getModel().getEntryRowCount("entryentity"));
        assertEquals("李四", box.getModel().getEntryEntity("entryentity").get(1).getString("workexpierence.person.name"));
        assertEquals(unit.getPkValue(), box.getModel().getEntryEntity("entryentity").get(0).get("manageorg.id"));
        assertEquals("中管干部", box.getModel().getValue("cadrecategory", 0));
        assertEquals("处级干部", box.getModel().getValue("cadrecategory", 1));
        // An employee created after the box opened is the only one the add-entry picker offers; 张三
        // and 李四 are left out.
        DynamicObject wang = employee("王五");
        Host.operate(box, "addentry");
        ListView morePicker = (ListView) lastChild(box);
        assertEquals(Collections.singletonList(wang.getPkValue()),
            morePicker.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        Host.pick(morePicker, 0);
        // Deleting with no row selected only shows a tip; selecting row 2 deletes the added row
        // and leaves two.
        Host.operate(box, "deleteentry");
        assertEquals("tip: 请选择要删除的行。", box.getNotifications().get(0));
        Host.selectEntryRows(box, "entryentity", 2);
        Host.operate(box, "deleteentry");
        assertEquals(2, box.getModel().getEntryRowCount("entryentity"));

        ListView unitPicker = (ListView) Host.clickF7(box, "manageorg");
        assertEquals(Collections.singletonList(unit.getPkValue()),
            unitPicker.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));

        // Only row 0 gets a person type, yet the precheck accepts both rows, closes the box and
        // adds two records.
        box.getModel().setValue("modrecpersontype", type.getPkValue(), 0);
        Host.operate(box, "sihc_precheck");

        assertTrue(box.isClosed());
        assertEquals(2, list.getRows().size());
        // The test does not rely on row order and finds 张三's row by name.
        int zhangRow = "张三".equals(list.getRows().get(0).getString("person.name")) ? 0 : 1;
        DynamicObject added = list.getRows().get(zhangRow);
        // Added records are list type 1 with the chosen person type and unit; rank and cadre
        // category come from the job and cadre data set up above.
        assertEquals("1", added.getString("listtype"));
        assertEquals("涉密人员", added.getString("recpersontype.name"));
        assertEquals(unit.getPkValue(), added.get("manageorg.id"));
        assertEquals("七级", list.getPackagedRows().get(zhangRow).get("rank"));
        assertEquals("处级干部", list.getPackagedRows().get(1 - zhangRow).get("cadrefile.cadrecategory.name"));
        assertEquals("中管干部", list.getPackagedRows().get(zhangRow).get("cadrefile.cadrecategory.name"));

        // the certificate file register finds the added person's cadre file
        DynamicObject certificate = StoreData.save("soefam_certificate", "filperson", added, "manageorg", unit);
        StoreData.save("soefam_certinreg", "certificate", certificate, "storagedate", new Date());
        ReportView register = (ReportView) Host.open("soefam_certfilereg");
        assertEquals("中管干部", register.getRows().get(0).get("cadretypename"));

        // the record holds the admin org of the employee's job: the unit's cadre range over it keeps 张三 only ...
        DynamicObject range = BusinessDataServiceHelper.load("soefam_manorgrange", null, new QFilter("manageorg", "=", unit.getPkValue()).toArray())[0];
        // One cadre group covers the 一部 admin org, with 张三's cadre category and no job level or
        // grade limit.
        DynamicObject group = range.getDynamicObjectCollection("cadregroupentry").addNew();
        group.set("cadregroupname", new OrmLocaleValue("干部"));
        group.getDynamicObjectCollection("cadreorgentry").addNew().set("cadreadmorg", dept);
        DynamicObject condition = group.getDynamicObjectCollection("cadreentry").addNew();
        condition.set("cadrecategory", cadre.getDynamicObject("cadrecategory"));
        condition.set("cadrejoblevelnolimit", true);
        condition.set("cadrejobgradenolimit", true);
        save(range);
        // Saving the range through its edit page and answering Yes reassigns records: 张三's record
        // keeps the unit, and 李四's unit is cleared.
        BillShowParameter edit = new BillShowParameter();
        edit.setFormId("soefam_manorgrange");
        edit.setPkId(range.getPkValue());
        edit.setStatus(OperationStatus.EDIT);
        FormView rangeView = Host.open(edit, null);
        Host.itemClick(rangeView, "bar_save", "bar_save");
        Host.answerConfirm(rangeView, MessageBoxResult.Yes);
        assertEquals(unit.getPkValue(), BusinessDataServiceHelper.loadSingle(added.getPkValue(), "soefam_filpermanage").get("manageorg.id"));
        assertNull(BusinessDataServiceHelper.loadSingle(list.getRows().get(1 - zhangRow).getPkValue(), "soefam_filpermanage").get("manageorg"));
        // ... and lists it under an org grant of that org
        StoreData.save("perm_orggrant", "user", 1L, "org", dept.getPkValue());
        // With the grant on 一部, a fresh list shows only 张三's record.
        assertEquals(Collections.singletonList(added.getPkValue()),
            Host.openList("soefam_filperlist").getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void addingIsRefusedWithoutTheAddRightOrWhenAChosenUnitIsNoLongerUsable() {
        // Denies the add permission item of the pending-entry list, so the add click errors and
        // opens nothing.
        deny("soefam_filperlist", "47156aff000000ac");
        ListView list = Host.openList("soefam_filperlist");
        Host.itemClick(list, "toolbarap", "tbladd");
        assertEquals("error: 无“待进入名单管理”的“新增”权限，请联系管理员。", list.getNotifications().get(0));
        assertTrue(list.getChildren().isEmpty());

        // A fresh store for the second case: the unit's range, the first stored range, is disabled
        // after the box is filled.
        Store.clear();
        DynamicObject zhang = employee("张三");
        DynamicObject unit = manageOrg("外事一处", "1");
        list = Host.openList("soefam_filperlist");
        Host.itemClick(list, "toolbarap", "tbladd");
        Host.pick((ListView) lastChild(list), 0);
        FormView box = lastChild(list);
        DynamicObject range = BusinessDataServiceHelper.load("soefam_manorgrange", "enable", new QFilter[0])[0];
        range.set("enable", "0");
        save(range);
        // The precheck names the person whose unit is unusable, keeps the box open with its row
        // unchanged and adds no record.
        Host.operate(box, "sihc_precheck");

        assertEquals("error: 张三所选“外事管理单位”已不可用，请修改。", box.getNotifications().get(0));
        assertFalse(box.isClosed());
        assertTrue(list.getRows().isEmpty());
        assertEquals(zhang.getPkValue(), box.getModel().getEntryEntity("entryentity").get(0).get("workexpierence.employee.id"));
        assertEquals(unit.getPkValue(), box.getModel().getEntryEntity("entryentity").get(0).get("manageorg.id"));
    }

    @Test
    void addingFilingPersonsMakesThemPendingExit() {
        // A list type 0 record and a list type 1 record; the pending-exit picker offers only the
        // first.
        DynamicObject filed = filingPerson(employee("张三"), "0", null);
        filingPerson(employee("李四"), "1", null);
        ListView list = Host.openList("soefam_filingperpenter");

        Host.itemClick(list, "toolbarap", "tbladdfiling");
        ListView picker = (ListView) lastChild(list);
        assertEquals(1, picker.getRows().size());
        // Picking it stores list type 2, and the pending-exit list then shows it.
        Host.pick(picker, 0);

        assertEquals("2", listType(filed));
        assertEquals(Collections.singletonList(filed.getPkValue()),
            list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void addingToThePendingExitListNeedsTheQueryRightOfFilingPersons() {
        // Without the query right on soefam_filpermanage, adding to the pending-exit list errors
        // before any picker opens.
        deny("soefam_filpermanage", "47150e89000000ac");
        ListView list = Host.openList("soefam_filingperpenter");
        Host.itemClick(list, "toolbarap", "tbladdfiling");
        assertEquals("error: 无“备案人员管理”的“查询”权限，请联系管理员。", list.getNotifications().get(0));
        assertTrue(list.getChildren().isEmpty());
    }

    @Test
    void ignoringAsksFirstAndOnYesDropsTheRecordsFromTheirList() {
        // One record on each list: type 1 for pending entry and type 2 for pending exit.
        DynamicObject entering = filingPerson(employee("张三"), "1", null);
        DynamicObject leaving = filingPerson(employee("李四"), "2", null);
        ListView list = Host.openList("soefam_filperlist");
        Host.selectRows(list, 0);

        // Ignoring asks first; Cancel leaves the record at type 1.
        Host.operate(list, "preignore");
        assertEquals("confirm: 忽略该记录后，将无法恢复，确定忽略？", list.getNotifications().get(0));
        Host.answerConfirm(list, MessageBoxResult.Cancel);
        assertEquals("1", listType(entering));

        // Yes deletes the pending-entry record outright.
        Host.operate(list, "preignore");
        Host.answerConfirm(list, MessageBoxResult.Yes);
        assertNull(BusinessDataServiceHelper.loadSingle(entering.getPkValue(), "soefam_filpermanage"));
        assertTrue(list.getRows().isEmpty());

        // On the exit list, ignoring does not delete the record but returns it to type 0.
        ListView exitList = Host.openList("soefam_filingperpenter");
        Host.selectRows(exitList, 0);
        Host.operate(exitList, "preexitignore");
        Host.answerConfirm(exitList, MessageBoxResult.Yes);
        assertEquals("0", listType(leaving));
        assertTrue(exitList.getRows().isEmpty());
    }

    @Test
    void auditingInIsRefusedByTheLicenceCheck() {
        DynamicObject entering = filingPerson(employee("张三"), "1", null);
        filingPerson(employee("李四"), "1", null);
        ListView list = Host.openList("soefam_filperlist");
        Host.selectRows(list, 0, 1);

        // The toolbar click is refused by the licence check, whose error counts the 2 selected
        // persons; only that one message appears.
        assertFalse(Host.itemClick(list, "toolbarap", "tblauditeff"));
        assertEquals("error: 应用“soefam”没有可用的许可，无法为2个人员生效。", list.getNotifications().get(0));
        assertEquals(1, list.getNotifications().size());

        // Going through the confirmation still hits the check: Yes raises the same licence error
        // as notification 2, and the records stay at type 1.
        Host.operate(list, "preauditeff");
        assertEquals("confirm: 审核选中的2条记录后，选中人员将成为备案人员，无法恢复，确定审核？", list.getNotifications().get(1));
        Host.answerConfirm(list, MessageBoxResult.Yes);
        assertEquals(list.getNotifications().get(0), list.getNotifications().get(2));
        assertEquals("1", listType(entering));
        assertEquals(2, list.getRows().size());

        // the operation that an allowed audit-in runs makes the records filing persons
        Host.selectRows(list, 0);
        // Running auditeff directly takes the record off the list and stores list type 0,
        // effstatus 1 and filingstatus A, compared as one joined string.
        Host.operate(list, "auditeff");
        assertEquals(1, list.getRows().size());
        DynamicObject filed = BusinessDataServiceHelper.loadSingle(list.getSelectedPks().get(0), "soefam_filpermanage");
        assertEquals("01A", filed.getString("listtype") + filed.getString("effstatus") + filed.getString("filingstatus"));
    }

    @Test
    void auditingOutAsksThenTakesTheFiledPersonsOutPendingTerminationAndDispatchesTheRuleTask() {
        DynamicObject zhang = employee("张三");
        DynamicObject leaving = filingPerson(zhang, "2", null);
        DynamicObject other = filingPerson(employee("李四"), "2", null);
        // Both pending-exit records start in filingstatus B and effstatus 1.
        for (DynamicObject filed : new DynamicObject[]{leaving, other}) {
            filed.set("filingstatus", "B");
            filed.set("effstatus", "1");
            save(filed);
        }
        ListView list = Host.openList("soefam_filingperpenter");
        Host.selectRows(list, 0, 1);

        // Confirming with Yes moves both records to list type 3, empties the list and queues an
        // sch_job.
        Host.operate(list, "preauditloseeff");
        assertEquals("confirm: 审核选中的2条记录后，选中人员将退出备案人员，无法恢复，确定审核？", list.getNotifications().get(0));
        Host.answerConfirm(list, MessageBoxResult.Yes);

        assertEquals("3", listType(leaving));
        assertTrue(list.getRows().isEmpty());
        // queryOne without a filter reads the job; its params carry 张三's employee id and then the
        // other's, with action type 2.
        DynamicObject job = QueryServiceHelper.queryOne("sch_job", "taskclassname,params", new QFilter[0]);
        assertEquals("kd.sihc.soefam.business.task.FilPerRuleTask", job.getString("taskclassname"));
        assertTrue(job.getString("params").contains("\"employeeids\":[" + zhang.getPkValue() + "," + other.getDynamicObject("employee").getPkValue() + "]"));
        assertTrue(job.getString("params").contains("\"actiontype\":\"2\""));

        // The menu page's pending-termination label counts the 2 type-3 records, including the
        // spaces.
        FormView menu = lastChild(Host.open("soefam_filpermanagemenu"));
        assertEquals("待解除备案 ( 2 ) ", menu.getModel().getValue("text_pendtermfiling"));
        // From the pending-termination tab, secfilings on both rows opens a box whose precheck
        // stores filingstatus D and effstatus 0; the cancelled label then counts 2.
        Host.click(menu, "tab_pendtermfiling");
        ListView pending = (ListView) lastChild(menu);
        Host.selectRows(pending, 0, 1);
        Host.operate(pending, "secfilings");
        Host.operate(lastChild(pending), "sihc_precheck");
        DynamicObject terminated = BusinessDataServiceHelper.loadSingle(leaving.getPkValue(), "soefam_filpermanage");
        assertEquals("D0", terminated.getString("filingstatus") + terminated.getString("effstatus"));
        assertEquals("已解除备案 ( 2 ) ", menu.getModel().getValue("text_cancelfiling"));
    }
}
