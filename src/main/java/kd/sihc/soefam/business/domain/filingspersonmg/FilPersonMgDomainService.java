package kd.sihc.soefam.business.domain.filingspersonmg;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sihc.soefam.business.application.external.hrmp.HrpiQueryServiceHelper;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * Filing person management (soefam_filpermanage).
 */
public class FilPersonMgDomainService {

    public static FilPersonMgDomainService init() {
        return ServiceFactory.getService(FilPersonMgDomainService.class);
    }

    /**
     * The filing person of that id, or null.
     */
    public DynamicObject queryOne(Long pkId) {
        // Loads every field; loadSingle below gives the same result.
        return BusinessDataServiceHelper.loadSingle(pkId, "soefam_filpermanage");
    }

    /**
     * The style of the label that shows the filing status: its text.
     */
    public Map<String, Object> getLabelStyle(String effStatus) {
        Map<String, Object> style = new HashMap<>(2);
        style.put("text", effStatus);
        return style;
    }

    /** The entity of the filing person records. */
    private static final String FILPERMANAGE = "soefam_filpermanage";

    /** Audited: the status of a record that the lists show. */
    private static final String STATUS_AUDITED = "C";

    /**
     * The first filing person passing the filters, or null.
     */
    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(FILPERMANAGE, selectFields, filters);
        // Of several matches, the first in load order is returned; no order is asked for.
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * The filing person of that id, or null.
     */
    public DynamicObject loadSingle(Long pkId) {
        return BusinessDataServiceHelper.loadSingle(pkId, FILPERMANAGE);
    }

    /**
     * The filing persons passing the filters, in the given order.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBys) {
        return BusinessDataServiceHelper.load(FILPERMANAGE, selectFields, filters, orderBys);
    }

    /**
     * Flat rows of the selected fields of the filing persons passing the filters.
     */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(FILPERMANAGE, selectFields, filters);
    }

    /**
     * The person's audited filing records under the given management units, newest filing first.
     */
    public DynamicObject[] getApprovedData(long personId, List<Long> manageOrgIds) {
        // Only audited (status C) records of the person under the given management organisations
        // count.
        QFilter filter = new QFilter("person.id", "=", personId);
        filter.and(new QFilter("status", "=", STATUS_AUDITED));
        filter.and(new QFilter("manageorg.id", "in", manageOrgIds));
        // regdate desc puts the newest filing at index 0.
        return query(null, filter.toArray(), "regdate desc");
    }

    /**
     * Puts, for each filing person, the job relation (rank joblevel, grade jobgrade) of its employee into the map,
     * keyed by the filing person's id.
     */
    public void getGradeRankInfo(List<Object> pkIds, Map<Object, DynamicObject> gradeRankMap) {
        DynamicObject[] filPersons = query("id,employee", new QFilter("id", "in", pkIds).toArray(), null);
        // Several filing persons can share one employee, so the ids are made distinct for the
        // query. The job relation found is then given to each of them.
        List<Long> employeeIds = Arrays.stream(filPersons).map(filPerson -> filPerson.getLong("employee.id"))
                .distinct().collect(Collectors.toList());
        Map<Long, DynamicObject> jobRelByEmployee = new HashMap<>(employeeIds.size());
        for (DynamicObject jobRel : HrpiQueryServiceHelper.getEmpjobrelByEmployeeId(employeeIds, "employee,joblevel,jobgrade")) {
            // Of several job relations of one employee, the first returned is kept.
            jobRelByEmployee.putIfAbsent(jobRel.getLong("employee.id"), jobRel);
        }
        for (DynamicObject filPerson : filPersons) {
            DynamicObject jobRel = jobRelByEmployee.get(filPerson.getLong("employee.id"));
            // A filing person whose employee has no job relation gets no entry. Entries already in
            // the map under the same id are overwritten.
            if (jobRel != null) {
                gradeRankMap.put(filPerson.getPkValue(), jobRel);
            }
        }
    }

    /**
     * Titles the person's file page after the filing person it opens.
     */
    public void setInfoPageTitle(PreOpenFormEventArgs args) {
        FormShowParameter parameter = args.getFormShowParameter();
        // Only a bill opening carries a pk; other openings keep their caption.
        if (!(parameter instanceof BillShowParameter)) {
            return;
        }
        DynamicObject filPerson = loadSingle(DynamicObject.toLong(((BillShowParameter) parameter).getPkId()));
        // A pk that does not load leaves the caption unchanged.
        if (filPerson != null) {
            parameter.setCaption(ResManager.loadKDString("%s的备案信息", "FilPersonMgDomainService_0",
                    "sihc-soefam-business", filPerson.getString("person.name")));
        }
    }
}
