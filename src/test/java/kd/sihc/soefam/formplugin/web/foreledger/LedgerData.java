/*
 * Static builders for the ledger report tests. Each builder saves rows through StoreData.save and
 * returns the saved object. certificate chains a position relation, a person, a filing person,
 * certificate info and a type into one soefam_certificate kept by the given unit. countries builds
 * the multi-select country rows of an application.
 */
package kd.sihc.soefam.formplugin.web.foreledger;

import static kd.sihc.soefam.formplugin.StoreData.save;
import static kd.sihc.soefam.formplugin.StoreData.date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;

/**
 * Stored input of the ledger tests: filed persons, their certificates and the managing units.
 */
final class LedgerData {

    private LedgerData() {
    }

    /**
     * Saves a row of the entity with only its name field set.
     */
    static DynamicObject named(String entity, String name) {
        return save(entity, "name", name);
    }

    /** A managing unit with an enabled management range. */
    static DynamicObject managedUnit(String name) {
        DynamicObject unit = named("haos_adminorghr", name);
        // The range uses control class "1" and enable "1". In the report tests, only certificates
        // kept by units built here appear.
        save("soefam_manorgrange", "manageorg", unit, "controlclass", "1", "enable", "1");
        return unit;
    }

    /** An employee whose cadre type is known only from the HR cadre records. */
    static DynamicObject cadreEmployee(String cadreType) {
        // The employee number is "E-" followed by the cadre type, so two cadre employees of the
        // same type would share a number.
        DynamicObject employee = save("hrpi_employee", "number", "E-" + cadreType);
        save("hrpi_empcadre", "employee", employee, "cadretype", named("hbss_cadretype", cadreType));
        return employee;
    }

    /** A private passport of a filed person of the org, kept by the managing unit. */
    static DynamicObject certificate(DynamicObject org, DynamicObject unit, String personName, DynamicObject cadreFile,
                                     DynamicObject employee) {
        // Every certificate gets its own relation with the same company, department, position,
        // standard position and job names. That is why the report tests expect "集团 外事部 专员 标准专员 职员"
        // on every row.
        DynamicObject relation = save("hrpi_empposorgrel", "company", named("haos_adminorghr", "集团"),
                "adminorg", named("haos_adminorghr", "外事部"), "position", named("hbpm_positionhr", "专员"),
                "stdposition", named("hbpm_stposition", "标准专员"), "job", named("hbjm_jobhr", "职员"));
        // The person number "P-"+name, the cert number "E-"+name and the on-file number "F-"+name
        // produce values such as "E-张三" in the report assertions.
        DynamicObject person = save("hrpi_person", "name", personName, "number", "P-" + personName);
        DynamicObject filPerson = save("soefam_filpermanage", "person", person, "employee", employee,
                "empposorgrel", relation, "cadrefile", cadreFile, "org", org);
        DynamicObject info = save("soefam_certinfo", "certnumber", "E-" + personName, "signorg", "出入境管理局",
                "signdate", date("2020-01-01"), "pervaldate", date("2030-01-01"));
        // Each call saves a new passport type with controlclassify "1", shown in the register as
        // 因私证照.
        DynamicObject type = save("soefam_concerttype", "name", "护照", "controlclassify", "1");
        return save("soefam_certificate", "concerttype", type, "filperson", filPerson, "onfilenum", "F-" + personName,
                "certinfo", info, "manageorg", unit);
    }

    static DynamicObjectCollection countries(String... names) {
        // The collection is typed by the application's gotocountry entry and has no parent. Each
        // name adds one row whose fbasedataid is a newly saved bd_country.
        DynamicObjectCollection rows = new DynamicObjectCollection(Store.type("soefam_faapplication_gotocountry"), null);
        for (String name : names) {
            rows.addNew().set("fbasedataid", named("bd_country", name));
        }
        return rows;
    }
}
