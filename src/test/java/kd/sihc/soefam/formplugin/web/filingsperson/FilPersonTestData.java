/*
 * Builds the records the person-type tests need and stores each one through save. save wraps the
 * single object in an array for SaveServiceHelper and returns that same object, so a builder can
 * save and keep working on it. named only creates the object and sets its name, so the caller
 * decides when it is stored. The other builders chain these two: an employee needs its person
 * saved first, and a filing record reads its person off an employee already built.
 */
package kd.sihc.soefam.formplugin.web.filingsperson;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * Small input of the filing person tests, put in the store.
 */
final class FilPersonTestData {

    private FilPersonTestData() {
    }

    static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /**
     * Nothing is stored here; personType and manageOrg wrap the result in save, and the unit or
     * type gets its key only then.
     */
    static DynamicObject named(String entity, String name) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("name", name);
        return object;
    }

    /** An employee of a person, with the work experience that the add box shows. */
    static DynamicObject employee(String name) {
        // The person is saved before the employee and the experience row point at it, so both
        // refer to a stored object.
        DynamicObject person = save(named("hrpi_person", name));
        DynamicObject employee = BusinessDataServiceHelper.newDynamicObject("hrpi_employee");
        employee.set("person", person);
        save(employee);
        // The experience row names both the employee and the person, so the add box can find it
        // from either side.
        DynamicObject experience = BusinessDataServiceHelper.newDynamicObject("hrpi_empposorgrel");
        experience.set("employee", employee);
        experience.set("person", person);
        save(experience);
        return employee;
    }

    static DynamicObject personType(String name) {
        // The first save gives the type its primary key, which masterid then copies. The second
        // save stores that self-reference; without it masterid would stay unset in the store.
        DynamicObject type = save(named("soefam_recpersontype", name));
        type.set("masterid", type.getPkValue());
        return save(type);
    }

    /** A management unit whose cadre range is audited, enabled or not. */
    static DynamicObject manageOrg(String name, String enable) {
        DynamicObject org = save(named("haos_adminorghr", name));
        // Returns the unit, not the range. The range stores control class 1 and status C, and
        // enable is taken as given.
        DynamicObject range = BusinessDataServiceHelper.newDynamicObject("soefam_manorgrange");
        range.set("manageorg", org);
        range.set("controlclass", "1");
        range.set("status", "C");
        range.set("enable", enable);
        save(range);
        return org;
    }

    static DynamicObject filingPerson(DynamicObject employee, String listType, DynamicObject type) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("soefam_filpermanage");
        record.set("employee", employee);
        // The person is read off the employee, so the employee must already carry one, as
        // employee() makes sure.
        record.set("person", employee.getDynamicObject("person"));
        record.set("listtype", listType);
        record.set("recpersontype", type);
        return save(record);
    }

    static void deny(String entity, String permItem) {
        DynamicObject grant = BusinessDataServiceHelper.newDynamicObject("perm_grant");
        // Stores a refusing grant for user id 1 on the given entity and permission item; nothing
        // here checks that the item exists.
        grant.set("user", 1L);
        grant.set("entity", entity);
        grant.set("permitem", permItem);
        grant.set("allow", false);
        save(grant);
    }
}
