/*
 * Writes filing person records (FILPERMANAGE). It creates them for employees entering the enter
 * list, moves existing ones between lists while adjusting their effect and filing status, changes
 * their person type from a form's entry rows, and deletes them. Each write path stamps modifytime
 * and saves all changed records in one batch call at the end. The private changeListType with a
 * status setter is the shared core: the public list moves differ only in the target list and the
 * lambda run on each record before it is saved.
 */
package kd.sihc.soefam.business.application.service.filingsperson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.sihc.soebs.business.message.apiconsumer.helper.CadreInfoConsumerHelper;
import kd.sihc.soefam.common.constants.filingsperson.FilPersonListConstants;
import kd.sihc.soefam.common.enums.FilingStatusEnum;

/**
 * Changes to the filing person records: entering and leaving the lists, and their person types.
 */
public class FilPersonApplicationService implements FilPersonListConstants {

    /**
     * 更新备案人员信息：分录中选了变更后类别的备案人员改为该类别
     */
    public void updatePersonInfos(IFormView view, List<Long> filPersonIds) {
        // Only records that pass every check are collected, so the single save at the end touches
        // nothing else.
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject entry : view.getModel().getEntryEntity("entryentity")) {
            DynamicObject newType = entry.getDynamicObject("modrecpersontype");
            long filPersonId = entry.getLong("filpersonid");
            DynamicObject filPerson = BusinessDataServiceHelper.loadSingle(filPersonId, FILPERMANAGE);
            // A row is applied only if it picked a new type, its record still exists and its id is
            // among filPersonIds; rows for other records in the grid are ignored.
            if (newType != null && filPerson != null && filPersonIds.contains(filPersonId)) {
                filPerson.set("recpersontype", newType);
                filPerson.set("modifytime", new Date());
                changed.add(filPerson);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    /**
     * 员工进入待进入名单：每个员工一条记录，带上所选的备案人员类别和外事管理单位，任职的行政组织，及其生效的干部信息（干部类别）
     *
     * @param empIdAndTypeId 员工id -> (备案人员类别masterid -> 外事管理单位id)
     */
    public void addEnterPersons(List<Long> employeeIds, Map<Long, Map<Long, Long>> empIdAndTypeId) {
        List<DynamicObject> added = new ArrayList<>();
        // Cadre records are keyed by employee; when an employee has several effective ones, (v1,
        // v2) -> v1 keeps the first and stops toMap from throwing on the duplicate key.
        Map<Long, DynamicObject> cadreOfEmployee = Arrays.stream(CadreInfoConsumerHelper.getCadreByEmployeeIdsEffect(employeeIds))
            .collect(Collectors.toMap(cadre -> cadre.getLong("employee.id"), cadre -> cadre, (v1, v2) -> v1));
        Map<Long, DynamicObject> adminOrgOfEmployee = new HashMap<>();
        for (DynamicObject job : BusinessDataServiceHelper.load("hrpi_empposorgrel", "employee,adminorg",
            new QFilter("employee.id", "in", employeeIds).toArray())) {
            // With several position rows for one employee, each row overwrites the last, so the
            // org comes from whichever row is loaded last.
            adminOrgOfEmployee.put(job.getLong("employee.id"), job.getDynamicObject("adminorg"));
        }
        for (Long employeeId : employeeIds) {
            DynamicObject employee = BusinessDataServiceHelper.loadSingle(employeeId, EMPLOYEE);
            // Ids with no employee record are skipped, so one stale id does not stop the rest of
            // the batch.
            if (employee == null) {
                continue;
            }
            DynamicObject filPerson = BusinessDataServiceHelper.newDynamicObject(FILPERMANAGE);
            filPerson.set("employee", employee);
            filPerson.set("person", employee.getDynamicObject("person"));
            filPerson.set("listtype", LIST_TYPE_ENTER);
            filPerson.set("cadrefile", cadreOfEmployee.get(employeeId));
            filPerson.set("org", adminOrgOfEmployee.get(employeeId));
            // If the inner map has several entries, each one overwrites recpersontype and
            // manageorg, so the last entry wins. An employee missing from empIdAndTypeId gets
            // neither field set.
            empIdAndTypeId.getOrDefault(employeeId, new HashMap<>()).forEach((typeId, manageOrgId) -> {
                // typeId is a masterid, so the type is looked up by masterid and the first match
                // is used; a masterid with no rows leaves recpersontype null.
                DynamicObject[] types = BusinessDataServiceHelper.load(RECPERSONTYPE, "id",
                    new QFilter("masterid", "=", typeId).toArray());
                filPerson.set("recpersontype", types.length == 0 ? null : types[0]);
                filPerson.set("manageorg", BusinessDataServiceHelper.loadSingle(manageOrgId, "haos_adminorghr"));
            });
            filPerson.set("modifytime", new Date());
            added.add(filPerson);
        }
        SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
    }

    /**
     * 备案人员记录移至另一名单
     */
    public void changeListType(List<Long> filPersonIds, String listType) {
        // The no-op consumer moves the records without touching effstatus or filingstatus.
        changeListType(filPersonIds, listType, filPerson -> { });
    }

    /**
     * 审核生效：成为备案人员，生效；尚无备案状态的为未备案
     */
    public void auditEffect(List<Long> filPersonIds) {
        changeListType(filPersonIds, LIST_TYPE_FILED, filPerson -> {
            filPerson.set("effstatus", "1");
            // An existing filing status is kept; only a blank one becomes unregistered.
            if (StringUtils.isEmpty(filPerson.getString("filingstatus"))) {
                filPerson.set("filingstatus", FilingStatusEnum.UNREGISTERED.code);
            }
        });
    }

    /**
     * 审核失效：退出备案人员，失效；已备案的为待解除备案
     */
    public void auditLoseEffect(List<Long> filPersonIds) {
        changeListType(filPersonIds, LIST_TYPE_EXITED, filPerson -> {
            filPerson.set("effstatus", "0");
            // Only a recorded person moves to pending termination of filing; any other status
            // stays as it is.
            if (FilingStatusEnum.RECORDED.code.equals(filPerson.getString("filingstatus"))) {
                filPerson.set("filingstatus", FilingStatusEnum.PEND_TERM_FILING.code);
            }
        });
    }

    private static void changeListType(List<Long> filPersonIds, String listType, Consumer<DynamicObject> statusSetter) {
        // Only the list and status fields are loaded, which is all the setters read. Ids with no
        // record are simply absent from the array.
        DynamicObject[] filPersons = BusinessDataServiceHelper.load(FILPERMANAGE, "listtype,effstatus,filingstatus",
            new QFilter("id", "in", filPersonIds).toArray());
        for (DynamicObject filPerson : filPersons) {
            filPerson.set("listtype", listType);
            statusSetter.accept(filPerson);
            filPerson.set("modifytime", new Date());
        }
        SaveServiceHelper.save(filPersons);
    }

    /**
     * 忽略待进入的记录：记录删除，无法恢复
     */
    public void deleteFilPersons(List<Long> filPersonIds) {
        // Deletes by filter, so ids with no record are ignored and the list type is not checked.
        DeleteServiceHelper.delete(FILPERMANAGE, new QFilter("id", "in", filPersonIds).toArray());
    }
}
