/*
 * Builds and stores the records that the filing person management tests share. filing chains a
 * person, an employee, a job tying them to a company, unit and position, and a filing record that
 * points at all three. Pages and boxes that read company, department or position from the job
 * therefore find them. named saves at once here, and each call makes a new row even for a repeated
 * name, so every filing gets its own company, unit and position. lastChild returns the newest
 * child view, which the tests treat as the view the latest action opened.
 */
package kd.sihc.soefam.formplugin.web.filingspersonmg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * Small input of the filing person management tests, put in the store.
 */
public final class FilPersonMgTestData {

    private FilPersonMgTestData() {
    }

    public static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    public static DynamicObject named(String entity, String name) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("name", name);
        // Unlike the builder of the same name in the person-type test data, this one saves before
        // returning.
        return save(object);
    }

    /**
     * An audited filing record (list type 0) of a new person and employee, in the given filing and effective status,
     * with the person's current job.
     */
    public static DynamicObject filing(String name, String filingStatus, String effStatus) {
        DynamicObject person = BusinessDataServiceHelper.newDynamicObject("hrpi_person");
        person.set("name", name);
        // The photo name is the person name plus .png; the file page builds its photo URL from it.
        person.set("headsculpture", name + ".png");
        save(person);
        DynamicObject employee = BusinessDataServiceHelper.newDynamicObject("hrpi_employee");
        employee.set("person", person);
        save(employee);
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject("hrpi_empposorgrel");
        job.set("employee", employee);
        job.set("person", person);
        // These three named calls store new rows on every filing, so the company, unit and
        // position are distinct objects per record that share only their names.
        job.set("company", named("haos_adminorghr", "总公司"));
        job.set("adminorg", named("haos_adminorghr", "外事处"));
        job.set("position", named("hbpm_positionhr", "处长"));
        save(job);
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("soefam_filpermanage");
        record.set("person", person);
        record.set("employee", employee);
        record.set("empposorgrel", job);
        record.set("filingstatus", filingStatus);
        record.set("effstatus", effStatus);
        // The record is fixed to list type 0 and status C. Tests that need another list move it
        // with set and save it again.
        record.set("listtype", "0");
        record.set("status", "C");
        return save(record);
    }

    public static void deny(String entity, String permItem) {
        // Stores a refusing grant for user id 1 on the given entity and permission item.
        DynamicObject grant = BusinessDataServiceHelper.newDynamicObject("perm_grant");
        grant.set("user", 1L);
        grant.set("entity", entity);
        grant.set("permitem", permItem);
        grant.set("allow", false);
        save(grant);
    }

    public static FormView lastChild(FormView view) {
        // On a view with no children the index is -1, and get throws.
        return view.getChildren().get(view.getChildren().size() - 1);
    }
}
