package kd.sihc.soefam.business.queryservice;

import java.util.stream.Collectors;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.common.enums.ForAffProcessStatusEnum;
import kd.sihc.soefam.common.utils.PermissionUtils;

/**
 * Queries on foreign-affairs applications.
 */
public class FaApplyQueryService {

    /**
     * The entity that every type of application is stored in.
     */
    public static final String FA_APPLICATION = "soefam_faapplication";

    /**
     * The person's in-progress application of that type (process status neither completed nor terminated),
     * other than the given bill, or null.
     */
    public DynamicObject isExistSameApplicant(Long personId, String applyFormType, Long excludeId) {
        QFilter filter = new QFilter("person.id", "=", personId);
        filter.and(new QFilter("applyformtype", "=", applyFormType));
        // Every other process status counts as in progress.
        filter.and(new QFilter("processstatus", "not in", new String[]{ForAffProcessStatusEnum.STATUS_COMP.getKey(),
                ForAffProcessStatusEnum.STATUS_TERM.getKey()}));
        // A null excludeId, as for an unsaved bill, excludes nothing; otherwise the bill being
        // edited never matches itself.
        if (excludeId != null) {
            filter.and(new QFilter("id", "!=", excludeId));
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(FA_APPLICATION, "id,billno,auditstatus,creator", filter.toArray());
        // With several matches, only the first is returned, and no order is set.
        return bills.length == 0 ? null : bills[0];
    }

    /**
     * The application of that bill number, or null.
     */
    public DynamicObject getFaBillByBillNo(String billNo) {
        // A null or empty bill number returns null without a query.
        if (billNo == null || billNo.isEmpty()) {
            return null;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(FA_APPLICATION, "id,billno",
                new QFilter[]{new QFilter("billno", "=", billNo)});
        return bills.length == 0 ? null : bills[0];
    }

    /**
     * The application of that id, or null.
     */
    public DynamicObject getFaBillById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, FA_APPLICATION);
    }

    /**
     * The applications (of every form type) with the given ids.
     */
    public DynamicObject[] getFaBillByIdList(List<Long> ids) {
        return new HRBaseServiceHelper("soefam_faapplication").loadDynamicObjectArray(new QFilter("id", "in", ids).toArray());
    }

    /** The process status of an application in approval. */
    public static final String PROCESS_IN_APPROVAL = "B";

    /** Applications now in approval that the user may see, grouped by application type (applyformtype). */
    public Map<String, List<DynamicObject>> getInAppFABill() {
        DynamicObject[] bills = BusinessDataServiceHelper.load(FA_APPLICATION, "id,applyformtype,processstatus",
                new QFilter[]{PermissionUtils.permitted(new QFilter("processstatus", "=", PROCESS_IN_APPROVAL), FA_APPLICATION, "org")});
        // Types keep the order in which they are first met; 4 is only the initial capacity.
        Map<String, List<DynamicObject>> billMap = new LinkedHashMap<>(4);
        for (DynamicObject bill : bills) {
            billMap.computeIfAbsent(bill.getString("applyformtype"), type -> new ArrayList<>()).add(bill);
        }
        return billMap;
    }

    /**
     * The in-progress applications of that type (process status neither completed nor terminated) that have the
     * person among their visitors, other than the given bill.
     */
    public DynamicObject[] getExistOnBusAbrApplicant(Long personId, String applyFormType, Long excludeId) {
        QFilter filter = new QFilter("vispersonentity.visperson.id", "=", personId);
        filter.and(new QFilter("applyformtype", "=", applyFormType));
        // Same in-progress rule as for the applicant check, but the person is matched among the
        // visitors instead.
        filter.and(new QFilter("processstatus", "not in", new String[]{ForAffProcessStatusEnum.STATUS_COMP.getKey(),
                ForAffProcessStatusEnum.STATUS_TERM.getKey()}));
        if (excludeId != null) {
            filter.and(new QFilter("id", "!=", excludeId));
        }
        return BusinessDataServiceHelper.load(FA_APPLICATION, "id,billno", filter.toArray());
    }

    /** The applications the certificate was lent for (by its lend registrations). */
    public DynamicObject[] getFaApplyByCertId(Long certId) {
        // Distinct, so an application lent out under several registrations is queried once.
        List<Long> faIds = Arrays.stream(BusinessDataServiceHelper.load("soefam_certlentoutreg", "id,faid",
                new QFilter("certificate", "=", certId).toArray())).map(reg -> reg.getLong("faid")).distinct().collect(Collectors.toList());
        return BusinessDataServiceHelper.load("soefam_faapplication", "id,applyformtype,planlenddate,planleavedate",
                new QFilter("id", "in", faIds).toArray());
    }

    /**
     * The applications of the filing person's person (hrpi_person id) whose management unit controls their class:
     * a private application (type "A") under a unit of class "1", the others under one of class "0"; a unit that is
     * among all units but in neither class list controls both.
     */
    public DynamicObject[] getFaApplyByFilPersonId(Long personId, List<Long> manageOrgs, List<Long> publicManageOrgs,
            List<Long> privateManageOrgs) {
        // Units listed under neither class control both. Example: manageOrgs [1,2,3], public [1],
        // private [2] give bothClasses [3].
        List<Long> bothClasses = new ArrayList<>(manageOrgs);
        bothClasses.removeAll(publicManageOrgs);
        bothClasses.removeAll(privateManageOrgs);
        List<Long> privateOrgs = new ArrayList<>(privateManageOrgs);
        // Continuing the example: private applications may be under units [2,3].
        privateOrgs.addAll(bothClasses);
        List<Long> publicOrgs = new ArrayList<>(publicManageOrgs);
        // Continuing the example: other applications may be under units [1,3]. A unit in a class
        // list is used even when it is not in manageOrgs.
        publicOrgs.addAll(bothClasses);
        QFilter privateApply = new QFilter("applyformtype", "=", "A").and(new QFilter("manageorg.id", "in", privateOrgs));
        QFilter publicApply = new QFilter("applyformtype", "!=", "A").and(new QFilter("manageorg.id", "in", publicOrgs));
        // The person must match and, in addition, one of the two class conditions.
        QFilter filter = new QFilter("person.id", "=", personId).and(privateApply.or(publicApply));
        return BusinessDataServiceHelper.load(FA_APPLICATION, "id,applyformtype,planlenddate,planleavedate", filter.toArray());
    }
}
