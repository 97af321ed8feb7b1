package kd.sihc.soefam.formplugin.web.onbusabroadapply;

import kd.sihc.soefam.formplugin.StoreData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * Store input of the public business abroad tests: applications with their visitors, and data locks.
 */
public final class OnBusData {

    private OnBusData() {
    }

    /** A public business abroad application of the form, with the jobs' persons as visitors. */
    public static DynamicObject bill(String formId, String billNo, String processStatus, DynamicObject... depEmps) {
        // The bill is saved before it is returned, so a caller that changes it afterwards has to
        // save it again.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(formId);
        bill.set("applyformtype", "C");
        bill.set("billno", billNo);
        bill.set("groupname", "访欧代表团");
        bill.set("processstatus", processStatus);
        // Each job becomes one visitor row holding both the job and its person. With no jobs the
        // bill has no visitors.
        for (DynamicObject depEmp : depEmps) {
            DynamicObject row = bill.getDynamicObjectCollection("vispersonentity").addNew();
            row.set("visdepemp", depEmp);
            row.set("visperson", depEmp.getDynamicObject("person"));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** A modify lock that the user holds on the bill in the form. */
    public static DynamicObject lock(String formId, DynamicObject bill, String userName) {
        // The lock is for the modify operation from the web client, and its user is stored
        // together with it.
        return StoreData.save("bos_datamutex", "entitykey", formId, "dataobjid", bill.getPkValue(), "operationkey", "modify",
                "client", "web", "user", StoreData.save("bos_user", "name", userName));
    }
}
