package kd.sihc.soefam.business.application.external;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * Print templates of the app's forms, and the HR person data they print.
 */
public class PrintTemplateExternalService {

    public static final String PER_CRE = "hrpi_percre";

    private static final String PER_CRE_FIELDS = "person.id as person_id,credentialstype.id as credentialstype_id,"
            + "credentialstype.number as credentialstype_number,credentialstype.name as credentialstype_name,number,"
            + "issuedate,expirationdate,issuingauthor,issuingplace,faceimage,ismajor";

    /**
     * The HR credentials (hrpi_percre) of the persons: person id -> {"hrpi_percre": rows}, each row a map of
     * its fields, with its dates as "yyyy-MM-dd" text.
     */
    public static Map<String, Map<String, Object>> getContactInfoMap(List<String> personIdList) {
        Map<String, Map<String, Object>> employeeInfo = new LinkedHashMap<>();
        if (personIdList == null || personIdList.isEmpty()) {
            return employeeInfo;
        }
        List<Long> personIds = new ArrayList<>();
        personIdList.forEach(id -> personIds.add(DynamicObject.toLong(id)));
        for (DynamicObject row : new HRBaseServiceHelper(PER_CRE).query(PER_CRE_FIELDS, new QFilter("person.id", "in", personIds).toArray())) {
            Map<String, Object> credential = new HashMap<>();
            row.toMap().forEach((key, value) -> credential.put(key, value instanceof Date ? HRDateTimeUtils.format((Date) value) : value));
            Map<String, Object> person = employeeInfo.computeIfAbsent(row.getString("person_id"), k -> new HashMap<>());
            castList(person.computeIfAbsent(PER_CRE, k -> new ArrayList<Map<String, Object>>())).add(credential);
        }
        return employeeInfo;
    }

    /**
     * The rows of one HR entity in each person's info, by person id; persons without such rows are left out.
     */
    public static Map<Long, List<Map<String, Object>>> getTargetResult(Map<String, Map<String, Object>> employeeInfo, String entityName) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>();
        employeeInfo.forEach((personId, info) -> {
            List<Map<String, Object>> rows = castList(info.get(entityName));
            if (rows != null && !rows.isEmpty()) {
                result.put(DynamicObject.toLong(personId), rows);
            }
        });
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> castList(Object rows) {
        return (List<Map<String, Object>>) rows;
    }
}
