package kd.sihc.soefam.business.application.external;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.print.PrintServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * Print templates of the app's forms, and the HR person data they print.
 */
public class PrintTemplateExternalService {

    public static final String PER_CRE = "hrpi_percre";

    /**
     * The aliases matter: getContactInfoMap groups rows by "person_id", so renaming that alias
     * breaks the grouping.
     */
    private static final String PER_CRE_FIELDS = "person.id as person_id,credentialstype.id as credentialstype_id,"
            + "credentialstype.number as credentialstype_number,credentialstype.name as credentialstype_name,number,"
            + "issuedate,expirationdate,issuingauthor,issuingplace,faceimage,ismajor";

    /**
     * The HR credentials (hrpi_percre) of the persons: person id -> {"hrpi_percre": rows}, each row a map of
     * its fields, with its dates as "yyyy-MM-dd" text.
     */
    public static Map<String, Map<String, Object>> getContactInfoMap(List<String> personIdList) {
        // The LinkedHashMap keeps persons in the order their first credential row comes back.
        // Persons with no credential get no entry.
        Map<String, Map<String, Object>> employeeInfo = new LinkedHashMap<>();
        // Null or empty input returns an empty map without running a query.
        if (personIdList == null || personIdList.isEmpty()) {
            return employeeInfo;
        }
        List<Long> personIds = new ArrayList<>();
        // The ids arrive as text and are turned to longs to match "person.id".
        personIdList.forEach(id -> personIds.add(DynamicObject.toLong(id)));
        for (DynamicObject row : new HRBaseServiceHelper(PER_CRE).query(PER_CRE_FIELDS, new QFilter("person.id", "in", personIds).toArray())) {
            Map<String, Object> credential = new HashMap<>();
            // Date values become text through HRDateTimeUtils.format. Every other value is kept as
            // loaded.
            row.toMap().forEach((key, value) -> credential.put(key, value instanceof Date ? HRDateTimeUtils.format((Date) value) : value));
            // The key is the row's person id as text, which is the same form the callers pass in.
            Map<String, Object> person = employeeInfo.computeIfAbsent(row.getString("person_id"), k -> new HashMap<>());
            // A person's credential list is created on its first row and shared by the rows after
            // it.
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
            // A missing entry gives null and is skipped. A present entry must be a list, or the
            // cast throws ClassCastException.
            List<Map<String, Object>> rows = castList(info.get(entityName));
            if (rows != null && !rows.isEmpty()) {
                // The text key is turned back into a long for the result.
                result.put(DynamicObject.toLong(personId), rows);
            }
        });
        return result;
    }

    /**
     * This is the only unchecked cast. Both callers go through it.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> castList(Object rows) {
        return (List<Map<String, Object>>) rows;
    }

    /** The print templates set for the forms (bas_manageprinttpl). */
    public static final String PRINT_TEMPLATE = "bas_manageprinttpl";

    /**
     * The number of enabled print templates of the form.
     */
    public static Integer getNumberOfTemplate(String entityId) {
        // Counts every enabled template of the form, default or not.
        return printTemplates(entityId, null).length;
    }

    /**
     * The form's enabled template that is set as its default ({"metaId", "name"}), or null.
     */
    public static Map<String, Object> defaultPrintTemplate(String entityId) {
        // When several templates are marked default, the one with the lowest id wins.
        return templateMap(printTemplates(entityId, new QFilter("isdefault", "=", "1")));
    }

    /**
     * The form's first enabled template ({"metaId", "name"}), or null.
     */
    public static Map<String, Object> getFirstPrintTemplate(String entityId) {
        // "First" means the lowest id among the enabled templates.
        return templateMap(printTemplates(entityId, null));
    }

    /**
     * The address of the host's print preview of the bills printed with the template.
     */
    public static String getDownloadUrl(String printTemplateId, List<Long> pkIds) {
        return PrintServiceHelper.getPreviewUrl(printTemplateId, pkIds);
    }

    private static DynamicObject[] printTemplates(String entityId, QFilter otherFilter) {
        // otherFilter narrows the form's enabled templates. getNumberOfTemplate and
        // getFirstPrintTemplate pass null here.
        QFilter filter = new QFilter("billformid", "=", entityId).and(new QFilter("enable", "=", "1")).and(otherFilter);
        // The "id asc" order makes "first" stable between calls. Only id and name are loaded.
        return BusinessDataServiceHelper.load(PRINT_TEMPLATE, "id,name", filter.toArray(), "id asc");
    }

    private static Map<String, Object> templateMap(DynamicObject[] templates) {
        // No template gives null, so callers must check for null.
        if (templates.length == 0) {
            return null;
        }
        Map<String, Object> template = new HashMap<>();
        // metaId is the template's id as text.
        template.put("metaId", templates[0].getString("id"));
        template.put("name", templates[0].getString("name"));
        return template;
    }
}
