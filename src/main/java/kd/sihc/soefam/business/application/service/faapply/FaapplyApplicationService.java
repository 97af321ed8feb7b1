package kd.sihc.soefam.business.application.service.faapply;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * Checks on the people of foreign-affairs applications.
 */
public class FaapplyApplicationService {

    private static final FaApplyQueryService FA_APPLY_QUERY_SERVICE = ServiceFactory.getService(FaApplyQueryService.class);

    /**
     * The warning naming the people of the jobs (hrpi_depemp ids) who are visitors of another in-progress
     * application of that type, with its bill number; null when none is.
     */
    public String isExistOnBusAbrApplicant(List<Long> depEmpIds, String applyFormType, Long billId) {
        List<String> applicants = new ArrayList<>();
        for (Long depEmpId : depEmpIds) {
            // One load runs per job. A missing job, or one without a person, is skipped silently.
            DynamicObject depEmp = BusinessDataServiceHelper.loadSingle(depEmpId, "hrpi_depemp");
            if (depEmp == null || depEmp.getDynamicObject("person") == null) {
                continue;
            }
            // Only the first conflicting bill's number is shown for each person.
            DynamicObject[] bills = FA_APPLY_QUERY_SERVICE.getExistOnBusAbrApplicant(depEmp.getLong("person.id"), applyFormType, billId);
            if (bills.length > 0) {
                // Each entry reads name“billno”. The entries are joined with "、", for example
                // A“X-1”、B“X-2”, and the result fills the %s.
                applicants.add(depEmp.getString("person.name") + "“" + bills[0].getString("billno") + "”");
            }
        }
        // Returns null, not an empty text, when nobody conflicts.
        return applicants.isEmpty() ? null : ResManager.loadKDString("%s已有进行中的因公出国（境）任务申请单。",
                "FaapplyApplicationService_0", "sihc-soefam-business", String.join("、", applicants));
    }
}
