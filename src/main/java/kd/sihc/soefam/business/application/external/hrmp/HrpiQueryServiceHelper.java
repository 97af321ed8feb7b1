/*
 * Reads HR records for employees, each time filtering by a list of employee ids and returning
 * every matching row, so one employee can appear more than once. Cadre records come back either as
 * a DataSet under a caller's algo key or as loaded objects. Job relations come back with whatever
 * fields the caller asks for.
 */
package kd.sihc.soefam.business.application.external.hrmp;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Queries on HR person data.
 */
public class HrpiQueryServiceHelper {

    /**
     * The cadre types of the given employees, one row (employee, cadretype name) a cadre record.
     */
    public static DataSet getEmpCadreByEmployee(String algoKey, List<Long> employeeIds) {
        // The cadretype column is aliased from cadretype.name, so it holds the type's name, not
        // its id. The null order leaves rows in the query's own order.
        return QueryServiceHelper.queryDataSet(algoKey, "hrpi_empcadre", "employee,cadretype.name as cadretype",
                new QFilter[]{new QFilter("employee", "in", employeeIds)}, null);
    }

    /**
     * 员工的任职关系（职级、职等）
     */
    public static DynamicObject[] getEmpjobrelByEmployeeId(List<?> employeeIds, String selectFields) {
        // selectFields is passed through as given, so callers get only the fields they name;
        // ManageOrgApplicationService asks for employee, joblevel and jobgrade.
        return BusinessDataServiceHelper.load("hrpi_empjobrel", selectFields,
            new QFilter("employee.id", "in", employeeIds).toArray());
    }

    /**
     * 员工的干部身份（干部类型）
     */
    public static DynamicObject[] getEmpCadreByEmployee(List<Long> employeeIds) {
        // This overload filters on employee.id and loads whole objects, while the DataSet overload
        // filters on employee.
        return new HRBaseServiceHelper("hrpi_empcadre").loadDynamicObjectArray(
            new QFilter("employee.id", "in", employeeIds).toArray());
    }
}
