package kd.sihc.soefam.formplugin.web.proutbapply;

import static kd.sihc.soefam.formplugin.StoreData.save;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * Store input of the application tests: HR persons with their job, and private travel applications.
 */
public final class Applicants {

    private Applicants() {
    }

    /**
     * Called before every test. User 1 is also the creator that bill() writes.
     */
    public static void reset() {
        Store.clear();
        RequestContext.get().setCurrUserId(1L);
    }

    /** A person with a job (hrpi_depemp) in a company, org and position. */
    public static DynamicObject depEmp(String name) {
        // Each call stores a new person, orgs and position, even for a repeated name. Every person
        // is male.
        DynamicObject person = save("hrpi_person", "name", name, "number", "P-" + name,
                "gender", save("hbss_sex", "name", "男"));
        return save("hrpi_depemp", "person", person, "company", save("haos_adminorghr", "name", "集团"),
                "adminorg", save("haos_adminorghr", "name", "研发部"), "position", save("hbjm_position", "name", "工程师"));
    }

    /** The user signed in as the job's person. */
    public static void signIn(long userId, DynamicObject depEmp) {
        // The employee record ties the user to the person. The self-service tests rely on it to
        // find the applicant.
        save("hrpi_employee", "user", userId, "person", depEmp.getDynamicObject("person"));
        RequestContext.get().setCurrUserId(userId);
    }

    /**
     * Every application is stored in soefam_faapplication with type B and audit status A. Both
     * private-travel forms read it there.
     */
    public static DynamicObject bill(DynamicObject depEmp, String billNo, String processStatus) {
        return save("soefam_faapplication", "applyformtype", "B", "billno", billNo, "processstatus", processStatus,
                "depemp", depEmp, "person", depEmp.getDynamicObject("person"), "auditstatus", "A", "creator", 1L);
    }

    /** An application of another form type (applyformtype). */
    public static DynamicObject bill(DynamicObject depEmp, String billNo, String processStatus, String applyFormType) {
        // Saved first as type B, then again with the given type.
        DynamicObject bill = bill(depEmp, billNo, processStatus);
        bill.set("applyformtype", applyFormType);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }
}
