package kd.sihc.soefam.business.queryservice;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sihc.soefam.common.constants.filingsperson.FilPersonListConstants;
import kd.sihc.soefam.common.enums.FilingStatusEnum;
import kd.sihc.soefam.common.utils.PermissionUtils;

/**
 * Queries on filing persons.
 */
public class FilPersonQueryService {

    /** Recorded-person types: leader and special. */
    private static final long LEADER_TYPE = 1010L;

    /**
     * Compared directly with recpersontype, so both values must equal the stored ones.
     */
    private static final long SPECIAL_TYPE = 1020L;

    /** Filing persons not yet filed (the unregistered tab). */
    public int getFilManNoFilCount(String entityNumber) {
        return count(entityNumber, new QFilter("filingstatus", "=", FilingStatusEnum.UNREGISTERED.code));
    }

    /** Filed persons, those pending termination included (the recorded tab). */
    public int getFilManLarFilCount(String entityNumber) {
        return count(entityNumber, recorded());
    }

    /** Persons whose filing is cancelled (the cancelled tab). */
    public int getFilManLarTerFilCount(String entityNumber) {
        return count(entityNumber, new QFilter("filingstatus", "=", FilingStatusEnum.CANCEL_FILING.code));
    }

    /** Filed persons of the leader type. */
    public int getLeaderTypeCount(String entityNumber) {
        return count(entityNumber, recorded().and(new QFilter("recpersontype", "=", LEADER_TYPE)));
    }

    /** Filed persons of the special type. */
    public int getSpecialTypeCount(String entityNumber) {
        return count(entityNumber, recorded().and(new QFilter("recpersontype", "=", SPECIAL_TYPE)));
    }

    private static QFilter recorded() {
        // Pending termination counts as recorded, so those persons stay in the recorded tab until
        // the termination completes.
        return new QFilter("filingstatus", "in", Arrays.asList(FilingStatusEnum.RECORDED.code, FilingStatusEnum.PEND_TERM_FILING.code));
    }

    /** Published records passing the filter that the user may see of the entity, as the management menus count them. */
    private static int count(String entityNumber, QFilter filter) {
        // Unpublished initialised records are left out, and only organisations the user may see
        // count.
        QFilter permitted = PermissionUtils.permitted(InitQueryService.getInitFilter(), entityNumber, "org");
        // Counts by fetching every matching id, so the cost grows with the number of rows.
        return QueryServiceHelper.query(entityNumber, "id", new QFilter[]{filter, permitted}).size();
    }

    /**
     * 员工的任职经历（员工、人员），按员工id
     */
    public DynamicObject[] getEmpPersonInfo(List<Long> employeeIds) {
        return BusinessDataServiceHelper.load("hrpi_empposorgrel", "employee,person",
            new QFilter("employee.id", "in", employeeIds).toArray());
    }

    /**
     * 备案人员记录，按id
     */
    public DynamicObject[] getFilPersonInfos(List<Long> filPersonIds) {
        return getFilPersonInfosOrderBy(filPersonIds, null);
    }

    /**
     * 备案人员记录，按id，依给定的排序
     */
    public DynamicObject[] getFilPersonInfosOrderBy(List<Long> filPersonIds, String orderBy) {
        return BusinessDataServiceHelper.load(FilPersonListConstants.FILPERMANAGE, null,
            new QFilter("id", "in", filPersonIds).toArray(), orderBy);
    }

    /** The filing person of the person (hrpi_person id), or null. */
    public DynamicObject getFilPersonByPerIndexId(Long personId) {
        DynamicObject[] filPersons = BusinessDataServiceHelper.load("soefam_filpermanage", "id,person,empposorgrel,recpersontype,filingstatus",
                new QFilter("person.id", "=", personId).toArray());
        // With several filing persons for the person, only the first loaded is returned.
        return filPersons.length == 0 ? null : filPersons[0];
    }

    /**
     * 备案人员记录（含员工），按id
     */
    public DynamicObject[] queryFilPerByIds(List<Object> filPersonIds) {
        return BusinessDataServiceHelper.load(FilPersonListConstants.FILPERMANAGE, "id,employee",
            new QFilter("id", "in", filPersonIds).toArray());
    }
}
