/*
 * Drives the soefam_manorgrange edit form through Host. It covers the F7 pickers for unit, org,
 * position, cadre category, level and grade, the no-limit box, the save checks, group and org row
 * deletion, and what saving does to filing persons and certificates. Each test starts from an
 * empty Store and builds orgs and ranges through ManageOrgRangeData. names lists a picker's row
 * names, and jobs lists the params of every queued sch_job. Saving a referenced range with control
 * class "1" asks for confirmation and queues a rule job only after Yes; an org-class range
 * reassigns on save and queues nothing.
 */
package kd.sihc.soefam.formplugin.web.manageorg;

import static kd.sihc.soefam.formplugin.web.manageorg.ManageOrgRangeData.edit;
import static kd.sihc.soefam.formplugin.web.manageorg.ManageOrgRangeData.org;
import static kd.sihc.soefam.formplugin.web.manageorg.ManageOrgRangeData.range;
import static kd.sihc.soefam.formplugin.StoreData.save;
import static kd.sihc.soefam.formplugin.web.manageorg.ManageOrgRangeData.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Editing a foreign-affairs management range (soefam_manorgrange).
 */
class ManageOrgRangePluginTest {

    @BeforeEach
    void clearStore() {
        Store.clear();
    }

    /**
     * Assumes the picker is a list view, and returns its rows' names in display order.
     */
    private static List<String> names(FormView picker) {
        return ((ListView) picker).getRows().stream().map(row -> row.getString("name")).collect(Collectors.toList());
    }

    /**
     * Queries the jobs again on each call, so a count reflects only what has been queued by that
     * point.
     */
    private static List<String> jobs() {
        return QueryServiceHelper.query("sch_job", "params", new QFilter[0]).stream().map(job -> job.getString("params"))
            .collect(Collectors.toList());
    }

    @Test
    void manageOrgF7OffersAuditedEnabledUnitsOfTheStructureWithoutCadreConfiguredOnes() {
        // Three orgs are put in structure project 1010, and a fourth org is audited and enabled
        // but in no structure. Only 外事二处 is expected: 外事一处 already has a range with control class
        // "1", and 外事三处 has status "A".
        DynamicObject configured = org("外事一处", "01");
        DynamicObject free = org("外事二处", "02");
        DynamicObject unaudited = org("外事三处", "03");
        // The status is changed in memory and persisted by Store.save after the structure rows are
        // saved.
        unaudited.set("status", "A");
        save("haos_adminorghr", "name", "未在架构", "status", "C", "enable", "1");
        for (DynamicObject unit : new DynamicObject[]{configured, free, unaudited}) {
            save("haos_adminorgstruct", "adminorg", unit, "structproject", 1010L);
        }
        Store.save(unaudited);
        // The range is disabled (enable "0"), yet it still keeps 外事一处 out of the picker.
        range(configured, "1", "0", false);

        FormView view = Host.open("soefam_manorgrange");
        FormView picker = Host.clickF7(view, "manageorg");

        assertEquals(java.util.Collections.singletonList("外事二处"), names(picker));
    }

    @Test
    void addOrgPickerLeavesOutOrgsAlreadyInTheGroupAndAppendsTheChosenOnes() {
        DynamicObject held = org("一部", "01");
        org("二部", "02");
        org("三部", "03");
        FormView view = edit(range(org("外事处", "09"), "0", "1", false, held));

        // The add-org button opens its picker as the view's first child, and 一部 is left out
        // because the group already holds it. Picking rows 0 and 1 takes the two remaining orgs.
        Host.click(view, "specialaddorg");
        FormView picker = view.getChildren().get(0);
        assertFalse(names(picker).contains("一部"));
        Host.pick((ListView) picker, 0, 1);

        DynamicObjectCollection orgs = view.getModel().getEntryEntity("specialorgentry");
        // The held org stays first and the two picked orgs are appended. The new rows have
        // include-subordinates unticked.
        assertEquals(3, orgs.size());
        assertEquals("一部", orgs.get(0).getString("specialadmorg.name"));
        assertFalse(orgs.get(2).getBoolean("specialincludesub"));
    }

    @Test
    void noLimitBoxClearsAndLocksItsFields() {
        DynamicObject unit = org("外事处", "09");
        FormView view = edit(range(unit, "0", "1", false, unit));
        // Position is set on group row 0 through the model, so ticking the no-limit box can then
        // be seen to clear it.
        view.getModel().setValue("position", save("hbpm_positionhr", "name", "专员"));

        Host.setValue(view, "positiontypenolimit", Boolean.TRUE);

        assertNull(view.getModel().getValue("position", 0));
        // Enabled state is keyed as "row:field". Both position and stposition on row 0 become
        // locked.
        assertEquals(Boolean.FALSE, view.getEnabled().get("0:position"));
        assertEquals(Boolean.FALSE, view.getEnabled().get("0:stposition"));
    }

    @Test
    void positionAndStandardPositionF7AreLimitedToTheGroupsOrgs() {
        // 一部一科 (0101) sits under 一部 (01), and the group holds 一部 with subordinates included. So
        // position offers 科员 of the child org but not 干事 of 二部, and stposition offers only 标准部长 of
        // 一部.
        DynamicObject parent = org("一部", "01");
        DynamicObject child = org("一部一科", "0101");
        DynamicObject other = org("二部", "02");
        save("hbpm_positionhr", "name", "科员", "adminorg", child);
        save("hbpm_positionhr", "name", "干事", "adminorg", other);
        save("hbpm_stposition", "name", "标准部长", "adminorg", parent);
        save("hbpm_stposition", "name", "标准干事", "adminorg", other);
        FormView view = edit(range(org("外事处", "09"), "0", "1", true, parent));

        assertEquals(java.util.Collections.singletonList("科员"), names(Host.clickF7(view, "position")));
        assertEquals(java.util.Collections.singletonList("标准部长"), names(Host.clickF7(view, "stposition")));
    }

    @Test
    void saveChecksTheUnitAndTheGroupNames() {
        // A new form with no unit is refused on save with the required-field tip for the managing
        // unit.
        FormView view = Host.open("soefam_manorgrange");
        assertFalse(Host.itemClick(view, "bar_save", "bar_save"));
        assertEquals("tip: 请填写“管理组织”。", view.getNotifications().get(0));

        DynamicObject unit = org("外事处", "09");
        DynamicObject range = range(unit, "0", "1", false, unit);
        // A second special group with the same name is added to the stored range, so saving the
        // reopened form reports the duplicate name.
        DynamicObject second = range.getDynamicObjectCollection("specialgroupentry").addNew();
        second.set("specialgroupname", text("组合一"));
        Store.save(range);
        FormView edit = edit(range);
        assertFalse(Host.itemClick(edit, "bar_save", "bar_save"));
        assertEquals("tip: 组合配置名称“组合一”重复，请修改。", edit.getNotifications().get(0));
    }

    /** A filing person of the org whose cadre file holds the category and whose job relation holds the level. */
    private static DynamicObject cadre(DynamicObject org, DynamicObject category, DynamicObject level) {
        DynamicObject employee = save("hrpi_employee");
        save("hrpi_empjobrel", "employee", employee, "joblevel", level);
        return save("soefam_filpermanage", "org", org, "employee", employee, "cadrefile", save("soebs_cadrefile", "cadrecategory", category));
    }

    @Test
    void savingACadreRangeUsedByTheFilingLibraryAsksFirstThenRunsTheRuleTaskWhichGivesItsUnitTheMatchingCadresOnly() {
        DynamicObject unit = org("外事处", "09");
        // The range has control class "1" and is enabled. It gets a cadre group over 一部 limited to
        // category 科级, and the level limit is set further down.
        DynamicObject range = range(unit, "1", "1", false, unit);
        DynamicObject dept = org("一部", "01");
        DynamicObject category = save("soebs_cadrecategory", "name", "科级");
        // Levels and grades are tied to schemes with iscurrentversion "1"; the pickers below offer
        // exactly these.
        DynamicObject scheme = save("hbjm_joblevelscm", "iscurrentversion", "1");
        DynamicObject sixth = save("hbjm_joblevelhr", "name", "六级", "joblevelscm", scheme);
        DynamicObject seventh = save("hbjm_joblevelhr", "name", "七级", "joblevelscm", scheme);
        save("hbjm_jobgradehr", "name", "三等", "jobgradescm", save("hbjm_jobgradescm", "iscurrentversion", "1"));
        DynamicObject group = range.getDynamicObjectCollection("cadregroupentry").addNew();
        group.set("cadregroupname", text("干部"));
        group.getDynamicObjectCollection("cadreorgentry").addNew().set("cadreadmorg", dept);
        group.getDynamicObjectCollection("cadreentry").addNew().set("cadrecategory", category);
        Store.save(range);
        // Three filing persons are created: one in 科级 at level 六级, which should match; one in 科级
        // at level 七级, excluded by the level limit; and one in 处级, which already holds the unit
        // and must lose it.
        DynamicObject matching = cadre(dept, category, sixth);
        DynamicObject otherLevel = cadre(dept, category, seventh);
        DynamicObject formerCadre = cadre(dept, save("soebs_cadrecategory", "name", "处级"), sixth);
        formerCadre.set("manageorg", unit);
        Store.save(formerCadre);
        // A certificate of the matching person; it is expected to follow its filing person to the
        // unit.
        DynamicObject certificate = save("soefam_certificate", "filperson", matching);
        FormView view = edit(range);
        // The category picker lists every stored category, and the level and grade pickers list
        // the current-scheme rows, whatever the group holds.
        assertEquals("[科级, 处级]", names(Host.clickF7(view, "cadrecategory")).toString());
        for (String field : new String[]{"cadrejoblevel", "joblevel"}) {
            assertEquals("[六级, 七级]", names(Host.clickF7(view, field)).toString());
        }
        for (String field : new String[]{"cadrejobgrade", "jobgrade"}) {
            assertEquals("[三等]", names(Host.clickF7(view, field)).toString());
        }
        // Limiting the cadre level to 六级 is what excludes the 七级 person.
        Host.setValue(view, "cadrejoblevel", sixth.getPkValue());

        assertTrue(Host.itemClick(view, "bar_save", "bar_save"));
        // The first save click returns true but only posts a confirm tip, and no job is queued
        // yet.
        assertTrue(view.getNotifications().get(0).startsWith("confirm: 该外事管理范围已被引用"));
        assertTrue(jobs().isEmpty());

        // After Yes, one job names this range in ruleids. Its results are visible at once: the
        // matching person and the certificate get the unit, and the other two have no unit.
        Host.answerConfirm(view, MessageBoxResult.Yes);
        assertEquals(1, jobs().size());
        assertTrue(jobs().get(0).contains("\"ruleids\":[" + range.getPkValue() + "]"));
        assertEquals(unit.getPkValue(), BusinessDataServiceHelper.loadSingle(matching.getPkValue(), "soefam_filpermanage").get("manageorg.id"));
        assertNull(BusinessDataServiceHelper.loadSingle(otherLevel.getPkValue(), "soefam_filpermanage").get("manageorg"));
        assertNull(BusinessDataServiceHelper.loadSingle(formerCadre.getPkValue(), "soefam_filpermanage").get("manageorg"));
        assertEquals(unit.getPkValue(), BusinessDataServiceHelper.loadSingle(certificate.getPkValue(), "soefam_certificate").get("manageorg.id"));
    }

    @Test
    void savingAnEnabledOrgClassRangeGivesItsUnitTheFilingPersonsAndCertificatesOfItsOrgs() {
        // The group holds 一部 with subordinates, so the person in 一部一科 (0101) is in range and the
        // one in 二部 (02) is not.
        DynamicObject unit = org("外事处", "09");
        DynamicObject dept = org("一部", "01");
        DynamicObject inRange = save("soefam_filpermanage", "org", org("一部一科", "0101"));
        DynamicObject outside = save("soefam_filpermanage", "org", org("二部", "02"));
        DynamicObject certificate = save("soefam_certificate", "filperson", inRange);
        FormView view = edit(range(unit, "0", "1", true, dept));

        assertTrue(Host.itemClick(view, "bar_save", "bar_save"));

        assertEquals(unit.getPkValue(), BusinessDataServiceHelper.loadSingle(inRange.getPkValue(), "soefam_filpermanage").get("manageorg.id"));
        assertNull(BusinessDataServiceHelper.loadSingle(outside.getPkValue(), "soefam_filpermanage").get("manageorg"));
        assertEquals(unit.getPkValue(), BusinessDataServiceHelper.loadSingle(certificate.getPkValue(), "soefam_certificate").get("manageorg.id"));
        // Saving a range with control class "0" reassigns directly and queues no job.
        assertTrue(jobs().isEmpty());
    }

    @Test
    void choosingABaseAppCadreUnitFillsTheCadreGroupFromIt() {
        DynamicObject unit = org("干部处", "09");
        DynamicObject dept = org("一部", "01");
        // The soebs_manageorg row shares the unit's primary key. Its org row holds 一部 with
        // includesub true.
        DynamicObject cadreUnit = save("soebs_manageorg", "id", unit.getPkValue(), "name", "干部处管理范围");
        DynamicObject row = cadreUnit.getDynamicObjectCollection("orgentry").addNew();
        row.set("org", dept);
        row.set("includesub", true);
        Store.save(cadreUnit);
        FormView view = Host.open("soefam_manorgrange");

        // Choosing the unit shows labelap and fills one cadre group, named after the
        // soebs_manageorg row, with its org and its include-subordinates flag.
        Host.setValue(view, "manageorg", unit.getPkValue());

        assertEquals(Boolean.TRUE, view.getVisible().get("labelap"));
        assertEquals(1, view.getModel().getEntryRowCount("cadregroupentry"));
        assertEquals("干部处管理范围", view.getModel().getValue("cadregroupname", 0).toString());
        DynamicObjectCollection orgs = view.getModel().getEntryEntity("cadreorgentry");
        assertEquals("一部", orgs.get(0).getString("cadreadmorg.name"));
        assertTrue(orgs.get(0).getBoolean("cadreincludesub"));
    }

    @Test
    void deletingTheLastGroupIsRefused() {
        DynamicObject unit = org("外事处", "09");
        FormView view = edit(range(unit, "0", "1", false, unit));

        // The range has only its one special group, so deleting it fails with the
        // at-least-one-group tip.
        assertFalse(Host.operate(view, "deletespecialgroupentry").isSuccess());
        assertEquals("tip: 不可删除，请至少配置管理范围内的一个组合内容。", view.getNotifications().get(0));
    }

    @Test
    void aNewRangeWithItsGroupsNamedAndOneDeletedIsSavedUsableAndOfferedByTheAddPersonsBox() {
        DynamicObject unit = org("外事处", "09");
        FormView view = Host.open("soefam_manorgrange");
        Host.setValue(view, "manageorg", unit.getPkValue());
        // The first cadre group is named and set to no limit, then a second group is added and
        // named.
        Host.setValue(view, "cadregroupnameview", "干部一");
        Host.setValue(view, "cadrenolimit", Boolean.TRUE);
        Host.operate(view, "newcadregroupentry");
        Host.setValue(view, "cadregroupnameview", "干部二");
        // Two special groups are added and named, then row 0 is deleted. The assertions show only
        // 特殊二 remains.
        for (String name : new String[]{"特殊一", "特殊二"}) {
            Host.operate(view, "newspecialgroupentry");
            Host.setValue(view, "specialgroupnameview", name);
        }
        Host.selectEntryRows(view, "specialgroupentry", 0);
        assertTrue(Host.operate(view, "deletespecialgroupentry").isSuccess());
        assertTrue(Host.itemClick(view, "bar_save", "bar_save"));

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(), "soefam_manorgrange");
        // A range saved from the form is stored with status "C" and enable "1".
        assertEquals("C1", saved.getString("status") + saved.getString("enable"));
        DynamicObjectCollection cadre = saved.getDynamicObjectCollection("cadregroupentry");
        assertEquals("[干部一, 干部二]", cadre.stream().map(g -> g.get("cadregroupname").toString()).collect(Collectors.toList()).toString());
        // The no-limit tick is stored on the first group's cadre entry. The second group still has
        // one cadre entry row.
        assertTrue(cadre.get(0).getDynamicObjectCollection("cadreentry").get(0).getBoolean("cadrenolimit"));
        assertEquals(1, cadre.get(1).getDynamicObjectCollection("cadreentry").size());
        DynamicObjectCollection special = saved.getDynamicObjectCollection("specialgroupentry");
        assertEquals("特殊二", special.get(0).get("specialgroupname").toString());
        assertEquals(1, special.size());
        // The new unit is offered by the manageorg picker of soefam_addfilper, so the saved range
        // is usable there at once.
        assertEquals(java.util.Collections.singletonList("外事处"), names(Host.clickF7(Host.open("soefam_addfilper"), "manageorg")));
    }

    @Test
    void deletingAnOrgOfASpecialGroupDropsItAndClearsThePositionChosenAmongItsOrgs() {
        // The group holds 一部 and 二部. Position type "1" is chosen before a position is set.
        FormView view = edit(range(org("外事处", "09"), "0", "1", false, org("一部", "01"), org("二部", "02")));
        Host.setValue(view, "positiontype", "1");
        Host.setValue(view, "position", save("hbpm_positionhr", "name", "科员"));
        Host.selectEntryRows(view, "specialorgentry", 0);

        // Deleting org row 0 leaves only 二部 and clears the position that had been chosen among the
        // group's orgs.
        assertTrue(Host.operate(view, "specialdeleteentry").isSuccess());

        DynamicObjectCollection orgs = view.getModel().getEntryEntity("specialorgentry");
        assertEquals("[二部]", orgs.stream().map(row -> row.getString("specialadmorg.name")).collect(Collectors.toList()).toString());
        assertNull(view.getModel().getValue("position", 0));
    }
}
