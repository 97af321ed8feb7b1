package kd.sihc.soefam.business.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sihc.soefam.common.constants.filingsperson.FilPersonListConstants;

/**
 * Queries on filing persons.
 */
public class FilPersonQueryService {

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
}
