package kd.sihc.soefam.business.application.external.hrmp;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queries on HR person data.
 */
public class HrpiQueryServiceHelper {

    /**
     * The cadre types of the given employees, one row (employee, cadretype name) a cadre record.
     */
    public static DataSet getEmpCadreByEmployee(String algoKey, List<Long> employeeIds) {
        return QueryServiceHelper.queryDataSet(algoKey, "hrpi_empcadre", "employee,cadretype.name as cadretype",
                new QFilter[]{new QFilter("employee", "in", employeeIds)}, null);
    }

    /**
     * The cadre records (hrpi_empcadre) of the given employees.
     */
    public static DynamicObject[] getEmpCadreByEmployee(List<Long> employeeIds) {
        return BusinessDataServiceHelper.load("hrpi_empcadre", "employee,cadretype",
                new QFilter[]{new QFilter("employee", "in", employeeIds)});
    }
}
