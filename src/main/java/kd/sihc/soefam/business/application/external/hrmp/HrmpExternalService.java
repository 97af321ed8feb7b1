package kd.sihc.soefam.business.application.external.hrmp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The HR person services: persons (hrpi_person), the employees that tie users to them (hrpi_employee), their
 * jobs (hrpi_depemp) and the records attached to a person (hrpi_percre, hrpi_percontact, hrpi_perregion...).
 */
public class HrmpExternalService {

    private static final HRBaseServiceHelper PERSON_HELPER = new HRBaseServiceHelper("hrpi_person");

    private static final HRBaseServiceHelper EMPLOYEE_HELPER = new HRBaseServiceHelper("hrpi_employee");

    private static final HRBaseServiceHelper DEPEMP_HELPER = new HRBaseServiceHelper("hrpi_depemp");

    /**
     * The current user's HR ids: success, and data holding person, employee and depemp (the first job).
     */
    public static Map<String, Object> getPersonModelId() {
        Map<String, Object> result = new HashMap<>();
        // Only the first employee of the current user is used.
        DynamicObject[] employees = EMPLOYEE_HELPER.loadDynamicObjectArray(
                new QFilter[]{new QFilter("user", "=", RequestContext.get().getCurrUserId())});
        // success needs an employee whose person id isn't 0. Data is still filled when an employee
        // exists, so data can be present while success is false.
        result.put("success", employees.length != 0 && employees[0].getLong("person.id") != 0L);
        if (employees.length != 0) {
            Map<String, Long> data = new HashMap<>();
            long personId = employees[0].getLong("person.id");
            data.put("person", personId);
            data.put("employee", employees[0].getLong("id"));
            DynamicObject[] depEmps = DEPEMP_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("person.id", "=", personId)});
            // A person without a job gives a null depemp. Otherwise the first job loaded is used.
            data.put("depemp", depEmps.length == 0 ? null : depEmps[0].getLong("id"));
            result.put("data", data);
        }
        return result;
    }

    /**
     * A person's name, number, headsculpture, gender (its name) and birthday ("yyyy-MM-dd HH:mm:ss"), or null.
     */
    public static Map<String, Object> getPersonBaseInfo(Long personId) {
        // A missing person gives null, not an empty map.
        DynamicObject[] persons = PERSON_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "=", personId)});
        if (persons.length == 0) {
            return null;
        }
        DynamicObject person = persons[0];
        Map<String, Object> baseInfo = new HashMap<>();
        baseInfo.put("name", person.getString("name"));
        baseInfo.put("number", person.getString("number"));
        baseInfo.put("headsculpture", person.getString("headsculpture"));
        // gender may be a reference, which gives its name, or a plain value, which is passed on as
        // it is.
        baseInfo.put("gender", person.get("gender") instanceof DynamicObject ? person.getString("gender.name") : person.get("gender"));
        // A new SimpleDateFormat is made on each call because the class isn't thread-safe. It
        // formats in the JVM's default time zone.
        baseInfo.put("birthday", person.getDate("birthday") == null ? null
                : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(person.getDate("birthday")));
        return baseInfo;
    }

    /**
     * The records of one kind attached to a person, as maps (see {@link #toMap}).
     */
    public static List<Map<String, Object>> listPersonAttachs(Long personId, String attachEntity) {
        List<Map<String, Object>> attachs = new ArrayList<>();
        for (DynamicObject row : listAttachObjects(personId, attachEntity)) {
            attachs.add(toMap(row));
        }
        return attachs;
    }

    /**
     * The records of one kind attached to a person.
     */
    public static DynamicObject[] listAttachObjects(Long personId, String attachEntity) {
        // The helper is built per call because the entity varies. attachEntity must have a
        // "person" reference.
        return new HRBaseServiceHelper(attachEntity).loadDynamicObjectArray(new QFilter[]{new QFilter("person.id", "=", personId)});
    }

    /**
     * A record's values; a referenced object gives its name under its key and key_name, and its id under key_id.
     */
    public static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> map = new LinkedHashMap<>();
        row.toMap().forEach((key, value) -> {
            // Each reference becomes three keys. For example, "gender" gives gender and
            // gender_name (both the name) and gender_id (the primary key). The LinkedHashMap keeps
            // the record's field order.
            if (value instanceof DynamicObject) {
                map.put(key, ((DynamicObject) value).get("name"));
                map.put(key + "_id", ((DynamicObject) value).getPkValue());
                map.put(key + "_name", ((DynamicObject) value).get("name"));
            } else {
                map.put(key, value);
            }
        });
        return map;
    }

    /**
     * The person's primary position relation (hrpi_empposorgrel with isprimary), as a map (see {@link #toMap}):
     * adminorg_id, depemp_id...; empty when the person has none.
     */
    public static Map<String, Object> getPrimaryEmpposorgrel(Long personId) {
        DynamicObject[] relations = new HRBaseServiceHelper("hrpi_empposorgrel").loadDynamicObjectArray(new QFilter[]{
            new QFilter("person.id", "=", personId), new QFilter("isprimary", "=", "1")});
        // No primary relation gives an empty map, never null. If there are several, the first one
        // loaded is used.
        return relations.length == 0 ? new HashMap<>() : toMap(relations[0]);
    }

    /**
     * The HR business units (hrcs_orgbizbu: adminorg, biztype, bizobjtype, hrbu) that serve each admin org for its
     * business types and the business object type: adminOrgId, bizType and hrBuId a unit.
     */
    public static List<Map<String, Long>> getHrBuByBusinessType(Map<Long, Set<Long>> orgBizTypes, String bizObjType) {
        List<Map<String, Long>> result = new ArrayList<>();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_orgbizbu");
        // One query runs per admin org. For example, org 10 with business types {1, 2} can add two
        // units, one per matching row.
        orgBizTypes.forEach((adminOrgId, bizTypes) -> {
            for (DynamicObject row : helper.loadDynamicObjectArray(new QFilter[]{new QFilter("adminorg.id", "=", adminOrgId),
                new QFilter("biztype", "in", bizTypes), new QFilter("bizobjtype", "=", bizObjType)})) {
                Map<String, Long> unit = new HashMap<>();
                unit.put("adminOrgId", adminOrgId);
                unit.put("bizType", row.getLong("biztype"));
                unit.put("hrBuId", row.getLong("hrbu.id"));
                result.add(unit);
            }
        });
        return result;
    }

    /**
     * The person records that a search type of the employee query gives: "003" the contacts, "004" the regions
     * (political status), "007" the credentials.
     */
    private static final Map<String, String> SEARCH_TYPE_ENTITIES = new HashMap<>();

    static {
        // The keys are the searchType codes that queryEmployeeInfo receives.
        SEARCH_TYPE_ENTITIES.put("003", "hrpi_percontact");
        SEARCH_TYPE_ENTITIES.put("004", "hrpi_perregion");
        SEARCH_TYPE_ENTITIES.put("007", "hrpi_percre");
    }

    /**
     * The records of the persons whose ids (identifyId, with identifyIdType PERID) are given: by person id, the
     * records of each search type (searchType) as maps under the record's entity, where the person has any.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, Object>> queryEmployeeInfo(Map<String, Object> param) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        // Each identifyId is read through toString and Long.valueOf, so a non-numeric id throws
        // NumberFormatException.
        for (Object personId : (List<Object>) param.get("identifyId")) {
            Map<String, Object> records = new HashMap<>();
            for (String searchType : (List<String>) param.get("searchType")) {
                String entity = SEARCH_TYPE_ENTITIES.get(searchType);
                List<Map<String, Object>> attachs = listPersonAttachs(Long.valueOf(personId.toString()), entity);
                // An entity with no records is left out, but the person still gets an entry, which
                // may be empty.
                if (!attachs.isEmpty()) {
                    records.put(entity, attachs);
                }
            }
            // The key is the id as text, so 5 and "5" land on the same entry. A repeated id
            // overwrites the earlier records.
            result.put(personId.toString(), records);
        }
        return result;
    }

    /**
     * The users of the persons (idMaps' person ids), from their employees: data holds, by person id, the user
     * under "user"; a person without an employee is left out.
     */
    public static Map<String, Map<Long, Map<String, Long>>> getUserIdByPersonInfo(Map<String, List<Long>> idMaps) {
        Map<Long, Map<String, Long>> data = new HashMap<>();
        // A person with several employees keeps the user of the last one loaded.
        for (DynamicObject employee : EMPLOYEE_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("person.id", "in", idMaps.get("person"))})) {
            Map<String, Long> ids = new HashMap<>(2);
            ids.put("user", employee.getLong("user.id"));
            data.put(employee.getLong("person.id"), ids);
        }
        Map<String, Map<Long, Map<String, Long>>> result = new HashMap<>(1);
        result.put("data", data);
        return result;
    }
}
