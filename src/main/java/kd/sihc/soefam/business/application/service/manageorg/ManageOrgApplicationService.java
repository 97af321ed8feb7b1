/*
 * Works out which management unit looks after each filing person and certificate. Management
 * ranges (MANORGRANGE) list org groups, and rangeOrgIds and groupOrgIds expand their org rows into
 * sets of org ids, adding subordinates by structlongnumber prefix where a row asks for them. The
 * update methods then pick filing persons by org, or, for cadre-controlled ranges, by cadre
 * category, job level and job grade. assignManageOrg writes the unit onto those persons and onto
 * the certificates whose filperson is among them. The query methods return unit ids from enabled
 * ranges, limited to the orgs the user may access on a form.
 */
package kd.sihc.soefam.business.application.service.manageorg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.sihc.soefam.business.application.external.hrmp.HrpiQueryServiceHelper;
import kd.sihc.soefam.common.constants.certificate.CertificateConstants;
import kd.sihc.soefam.common.constants.filingsperson.FilPersonListConstants;
import kd.sihc.soefam.common.constants.manageorg.ManageOrgConstants;
import kd.sihc.soefam.common.utils.PermissionUtils;

/**
 * Management units and the ranges they look after.
 */
public class ManageOrgApplicationService {

    /**
     * The managing organisations of the enabled management ranges (soefam_manorgrange) whose control class is
     * the given type ("2": every class), limited to the orgs where the current user may query the given form.
     *
     * @param queType   control class of the ranges: "0", "1", or "2" for all
     * @param entityNum the form the user works on
     * @return ids of the managing organisations
     */
    public List<Long> getManageOrgInfo(String queType, String entityNum) {
        // Ranges are filtered on enable only; getUsableManageOrgInfo also requires status C.
        QFilter filter = new QFilter("enable", "=", "1");
        // "2" stands for every control class, so no controlclass condition is added; queType "1",
        // for example, keeps only ranges whose controlclass is 1.
        if (!"2".equals(queType)) {
            filter.and("controlclass", "=", queType);
        }
        // The permission filter is applied to manageorg.id, so ranges whose unit lies outside the
        // user's permitted orgs for entityNum drop out.
        filter.and(PermissionUtils.getUserHasPermOrgs(entityNum, "manageorg.id"));
        // Ranges with no unit read as 0 and are dropped. distinct collapses a unit shared by
        // several ranges and keeps the order in which units are first seen.
        return QueryServiceHelper.query("soefam_manorgrange", "manageorg.id", filter.toArray()).stream()
                .map(range -> range.getLong("manageorg.id")).filter(id -> id != 0L).distinct().collect(Collectors.toList());
    }

    /**
     * The usable management units: those of the audited and enabled management ranges of the control class
     * (queType "0" or "1"; "2" for every class), among the orgs the user may see on the entity.
     */
    public List<Long> getUsableManageOrgInfo(String queType, String entityNum) {
        // Status C marks the audited ranges this method's contract asks for.
        QFilter filter = new QFilter("status", "=", "C").and(new QFilter("enable", "=", "1"));
        if (!ManageOrgConstants.CONTROL_CLASS_ALL.equals(queType)) {
            filter.and(new QFilter("controlclass", "=", queType));
        }
        filter.and(PermissionUtils.getUserHasPermOrgs(entityNum, "manageorg.id"));
        // This result has no filter on 0 ids, unlike getManageOrgInfo.
        return QueryServiceHelper.query(ManageOrgConstants.MANORGRANGE, "manageorg.id", filter.toArray()).stream()
            .map(range -> range.getLong("manageorg.id")).distinct().collect(Collectors.toList());
    }

    /**
     * 架构方案下的行政组织
     *
     * @param structId the structure project, e.g. {@link ManageOrgConstants#ID_MANAGEORG}
     * @return ids of the admin organisations in it
     */
    public ArrayList<Long> queryAdmOrgIdByStructId(Long structId) {
        // An org listed more than once under the structure appears only once in the returned
        // mutable ArrayList.
        return QueryServiceHelper.query(ManageOrgConstants.ADMINORG_STRUCT, "adminorg.id",
                new QFilter("structproject", "=", structId).toArray()).stream()
            .map(row -> row.getLong("adminorg.id")).distinct().collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * 更新该管理组织在备案库及证照上的外事管理权：其启用的按组织控制的管理范围所含组织下的备案人员及其证照，归该管理组织管理
     */
    public void updateManageOrgForFilPerAndCert(long manageOrgId) {
        // Only org-controlled ranges count here; cadre ranges are recomputed by
        // updateManageOrgForCadreRanges.
        QFilter filter = new QFilter("manageorg", "=", manageOrgId).and(new QFilter("enable", "=", "1"))
            .and(new QFilter("controlclass", "=", ManageOrgConstants.CONTROL_CLASS_ORG));
        Set<Long> orgIds = new HashSet<>();
        for (DynamicObject range : BusinessDataServiceHelper.load(ManageOrgConstants.MANORGRANGE, null, filter.toArray())) {
            orgIds.addAll(rangeOrgIds(range));
        }
        // With no covered org there is nothing to assign, so the method returns before building an
        // org filter on an empty set.
        if (orgIds.isEmpty()) {
            return;
        }
        // Persons in the covered orgs get this unit; persons outside them keep whatever unit they
        // already had.
        assignManageOrg(BusinessDataServiceHelper.loadSingle(manageOrgId, ManageOrgConstants.ADMINORG), new QFilter("org", "in", orgIds));
    }

    /**
     * 按干部控制的外事管理范围重算外事管理权：启用的这些范围中，干部组合所含组织下、干部类别、职级、职等各为组合所列（或不限）的
     * 备案人员及其证照，归该范围的管理组织管理；原归该管理组织而已不符合的备案人员不再归其管理
     */
    public void updateManageOrgForCadreRanges(List<Long> rangeIds) {
        // Disabled or non-cadre ranges among rangeIds are skipped, so their persons keep their
        // current assignments.
        QFilter filter = new QFilter("id", "in", rangeIds).and(new QFilter("enable", "=", "1"))
            .and(new QFilter("controlclass", "=", ManageOrgConstants.CONTROL_CLASS_CADRE));
        for (DynamicObject range : BusinessDataServiceHelper.load(ManageOrgConstants.MANORGRANGE, null, filter.toArray())) {
            // Matches are collected across all groups of one range, so a person who fits several
            // groups counts once.
            Set<Object> matchedIds = new HashSet<>();
            for (DynamicObject group : range.getDynamicObjectCollection("cadregroupentry")) {
                Set<Long> orgIds = groupOrgIds(group, "cadreorgentry", "cadre");
                DynamicObjectCollection conditions = group.getDynamicObjectCollection("cadreentry");
                // A group with no orgs or no condition rows matches nobody rather than everybody.
                if (orgIds.isEmpty() || conditions.isEmpty()) {
                    continue;
                }
                // The candidates are filing persons in the group's orgs whose cadre file has a
                // cadre category.
                DynamicObject[] cadres = BusinessDataServiceHelper.load(FilPersonListConstants.FILPERMANAGE, "employee,cadrefile",
                    new QFilter("org", "in", orgIds).and(new QFilter("cadrefile.cadrecategory", "is not null", null)).toArray());
                List<Long> employeeIds = Arrays.stream(cadres).map(cadre -> cadre.getLong("employee.id")).collect(Collectors.toList());
                // For an employee with several job relations, (v1, v2) -> v2 keeps the last one
                // loaded.
                Map<Long, DynamicObject> jobRelOfEmployee = Arrays.stream(
                        HrpiQueryServiceHelper.getEmpjobrelByEmployeeId(employeeIds, "employee,joblevel,jobgrade"))
                    .collect(Collectors.toMap(jobRel -> jobRel.getLong("employee.id"), jobRel -> jobRel, (v1, v2) -> v2));
                for (DynamicObject cadre : cadres) {
                    DynamicObject jobRel = jobRelOfEmployee.get(cadre.getLong("employee.id"));
                    // With no job relation, level and grade are null, and a no-limit row still
                    // matches them.
                    Object levelId = jobRel == null ? null : jobRel.get("joblevel.id");
                    Object gradeId = jobRel == null ? null : jobRel.get("jobgrade.id");
                    Object categoryId = cadre.get("cadrefile.cadrecategory.id");
                    // A person matches when any single condition row fits all three fields. For
                    // example, a row with cadrenolimit set, level L and no grade limit matches
                    // every category at level L with any grade.
                    if (conditions.stream().anyMatch(row -> matches(row, "cadrenolimit", "cadrecategory", categoryId)
                            && matches(row, "cadrejoblevelnolimit", "cadrejoblevel", levelId)
                            && matches(row, "cadrejobgradenolimit", "cadrejobgrade", gradeId))) {
                        matchedIds.add(cadre.getPkValue());
                    }
                }
            }
            DynamicObject manageOrg = range.getDynamicObject("manageorg");
            // Matched persons and their certificates get the range's unit before the unmatched
            // persons are cleared.
            assignManageOrg(manageOrg, new QFilter("id", "in", matchedIds));
            // Every filing person held by this unit but not matched here has its unit cleared,
            // including persons placed there by other ranges of the same unit.
            DynamicObject[] unmatched = BusinessDataServiceHelper.load(FilPersonListConstants.FILPERMANAGE, "manageorg",
                new QFilter("manageorg", "=", manageOrg.getPkValue()).and(new QFilter("id", "not in", matchedIds)).toArray());
            Arrays.stream(unmatched).forEach(filPerson -> filPerson.set("manageorg", null));
            SaveServiceHelper.save(unmatched);
        }
    }

    /** A condition row matches a value when its no-limit flag is set or its field holds that value. */
    private static boolean matches(DynamicObject row, String noLimitField, String field, Object valueId) {
        // For example, a row without the no-limit flag whose level id is 5 matches only valueId 5.
        // Objects.equals treats two nulls as equal.
        return row.getBoolean(noLimitField) || Objects.equals(row.get(field + ".id"), valueId);
    }

    /** The filing persons passing the filter, and their certificates, come under the management unit. */
    private static void assignManageOrg(DynamicObject manageOrg, QFilter filPersonFilter) {
        DynamicObject[] filPersons = BusinessDataServiceHelper.load(FilPersonListConstants.FILPERMANAGE, null,
            filPersonFilter.toArray());
        // Certificates are found through their filperson field, so only the certificates of these
        // persons move with them.
        List<Object> filPersonIds = Arrays.stream(filPersons).map(DynamicObject::getPkValue).collect(Collectors.toList());
        DynamicObject[] certificates = BusinessDataServiceHelper.load(CertificateConstants.CERTIFICATE, null,
            new QFilter("filperson", "in", filPersonIds).toArray());
        // Persons and certificates receive the same unit, and each array is saved in its own
        // batch.
        Arrays.stream(filPersons).forEach(filPerson -> filPerson.set("manageorg", manageOrg));
        Arrays.stream(certificates).forEach(certificate -> certificate.set("manageorg", manageOrg));
        SaveServiceHelper.save(filPersons);
        SaveServiceHelper.save(certificates);
    }

    /**
     * 重算这些管理组织下备案人员的外事管理权（如其管理范围停用后）：归仍启用的、包含其组织的管理范围的管理组织，没有则清空
     */
    public void updateFilPerManage(List<Long> manageOrgIds) {
        // Ranges load in id order and putIfAbsent keeps the first, so an org covered by several
        // enabled ranges goes to the unit of the range with the lowest id.
        Map<Long, DynamicObject> manageOrgOfOrg = new HashMap<>();
        for (DynamicObject range : BusinessDataServiceHelper.load(ManageOrgConstants.MANORGRANGE, null,
                new QFilter("enable", "=", "1").toArray(), "id")) {
            rangeOrgIds(range).forEach(orgId -> manageOrgOfOrg.putIfAbsent(orgId, range.getDynamicObject("manageorg")));
        }
        DynamicObject[] filPersons = BusinessDataServiceHelper.load(FilPersonListConstants.FILPERMANAGE, null,
            new QFilter("manageorg", "in", manageOrgIds).toArray());
        // Each person of the given units is reassigned by its own org; an org that no enabled
        // range covers maps to null, which clears the unit.
        Arrays.stream(filPersons).forEach(filPerson -> filPerson.set("manageorg", manageOrgOfOrg.get(filPerson.getLong("org.id"))));
        SaveServiceHelper.save(filPersons);
    }

    /** The orgs a range covers: the orgs of its groups, and their subordinates (by long number) where included. */
    private static Set<Long> rangeOrgIds(DynamicObject range) {
        Set<Long> orgIds = new HashSet<>();
        // Cadre groups and special groups both add orgs, whatever the range's control class.
        range.getDynamicObjectCollection("cadregroupentry").forEach(group -> orgIds.addAll(groupOrgIds(group, "cadreorgentry", "cadre")));
        range.getDynamicObjectCollection("specialgroupentry")
            .forEach(group -> orgIds.addAll(groupOrgIds(group, "specialorgentry", "special")));
        return orgIds;
    }

    /** The orgs of a group's org rows (prefix + admorg), and their subordinates where the row includes them. */
    private static Set<Long> groupOrgIds(DynamicObject group, String orgEntry, String prefix) {
        Set<Long> orgIds = new HashSet<>();
        for (DynamicObject row : group.getDynamicObjectCollection(orgEntry)) {
            DynamicObject org = row.getDynamicObject(prefix + "admorg");
            if (org == null) {
                continue;
            }
            orgIds.add(org.getLong("id"));
            // Subordinates are every org whose structlongnumber begins with this org's, which
            // includes the org itself; the set absorbs the repeat.
            if (row.getBoolean(prefix + "includesub")) {
                QFilter sub = new QFilter("structlongnumber", "like", org.getString("structlongnumber") + "%");
                QueryServiceHelper.query(ManageOrgConstants.ADMINORG, "id", sub.toArray())
                    .forEach(subOrg -> orgIds.add(subOrg.getLong("id")));
            }
        }
        return orgIds;
    }
}
