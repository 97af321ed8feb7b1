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

/**
 * Queries on foreign-affairs applications.
 */
public class FaApplyQueryService {

    /**
     * The applications (of every form type) with the given ids.
     */
    public DynamicObject[] getFaBillByIdList(List<Long> ids) {
        return new HRBaseServiceHelper("soefam_faapplication").loadDynamicObjectArray(new QFilter("id", "in", ids).toArray());
    }

    /** The process status of an application in approval. */
    private static final String PROCESS_IN_APPROVAL = "B";

    /** Applications now in approval, grouped by application type (applyformtype). */
    public Map<String, List<DynamicObject>> getInAppFABill() {
        DynamicObject[] bills = BusinessDataServiceHelper.load("soefam_faapplication", "id,applyformtype,processstatus",
                new QFilter[]{new QFilter("processstatus", "=", PROCESS_IN_APPROVAL)});
        Map<String, List<DynamicObject>> billMap = new LinkedHashMap<>(4);
        for (DynamicObject bill : bills) {
            billMap.computeIfAbsent(bill.getString("applyformtype"), type -> new ArrayList<>()).add(bill);
        }
        return billMap;
    }

    /** The application of that id, or null. */
    public DynamicObject getFaBillById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, "soefam_faapplication");
    }

    /** The applications the certificate was lent for (by its lend registrations). */
    public DynamicObject[] getFaApplyByCertId(Long certId) {
        List<Long> faIds = Arrays.stream(BusinessDataServiceHelper.load("soefam_certlentoutreg", "id,faid",
                new QFilter("certificate", "=", certId).toArray())).map(reg -> reg.getLong("faid")).distinct().collect(Collectors.toList());
        return BusinessDataServiceHelper.load("soefam_faapplication", "id,applyformtype,planlenddate,planleavedate",
                new QFilter("id", "in", faIds).toArray());
    }
}
