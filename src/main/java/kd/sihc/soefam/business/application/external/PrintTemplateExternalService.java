package kd.sihc.soefam.business.application.external;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;

/**
 * Print templates of the app's forms.
 */
public class PrintTemplateExternalService {

    /**
     * The person records printed with an application: certificates and contacts.
     */
    private static final String[] CONTACT_INFO_ENTITIES = {"hrpi_percre", "hrpi_percontact"};

    /**
     * The certificates and contacts of the persons, by record entity: success and data (the records, as maps
     * holding person_id).
     */
    public static Map<String, Map<String, Object>> getContactInfoMap(List<String> personIds) {
        List<Long> ids = new ArrayList<>();
        personIds.forEach(id -> ids.add(Long.valueOf(id)));
        Map<String, Map<String, Object>> contactInfo = new LinkedHashMap<>();
        for (String entity : CONTACT_INFO_ENTITIES) {
            List<Map<String, Object>> data = new ArrayList<>();
            for (DynamicObject row : new HRBaseServiceHelper(entity).loadDynamicObjectArray(
                    new QFilter[]{new QFilter("person.id", "in", ids)})) {
                data.add(HrmpExternalService.toMap(row));
            }
            Map<String, Object> result = new HashMap<>();
            result.put("success", Boolean.TRUE);
            result.put("data", data);
            contactInfo.put(entity, result);
        }
        return contactInfo;
    }

    /**
     * The records of one entity in a person-info result, grouped by person id.
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, List<Map<String, Object>>> getTargetResult(Map<String, Map<String, Object>> personInfo, String entity) {
        Map<Long, List<Map<String, Object>>> byPerson = new HashMap<>();
        Map<String, Object> result = personInfo.get(entity);
        if (result == null || result.get("data") == null) {
            return byPerson;
        }
        for (Map<String, Object> row : (List<Map<String, Object>>) result.get("data")) {
            byPerson.computeIfAbsent(DynamicObject.toLong(row.get("person_id")), k -> new ArrayList<>()).add(row);
        }
        return byPerson;
    }
}
