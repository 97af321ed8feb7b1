/*
 * Builders for the management range tests. org stores an admin org. range builds one
 * soefam_manorgrange that has a single special group named 组合一 and saves it. edit opens a saved
 * range in EDIT status with no parent view.
 */
package kd.sihc.soefam.formplugin.web.manageorg;

import static kd.sihc.soefam.formplugin.StoreData.save;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * Stored input of the management range tests: admin orgs, ranges with their groups, filing persons.
 */
final class ManageOrgRangeData {

    private ManageOrgRangeData() {
    }

    /** An audited, enabled, current admin org with its long number. */
    static DynamicObject org(String name, String longNumber) {
        // Long numbers such as "01" and "0101" let tests place one org under another for
        // include-subordinate checks.
        return save("haos_adminorghr", "name", name, "structlongnumber", longNumber, "status", "C", "enable", "1",
                "iscurrentversion", "1");
    }

    /**
     * Wraps a plain string as the localised value that group name fields hold.
     */
    static OrmLocaleValue text(String value) {
        return new OrmLocaleValue(value);
    }

    /** A range of the unit with one special group over the orgs (subordinates included where asked). */
    static DynamicObject range(DynamicObject unit, String controlClass, String enable, boolean includeSub, DynamicObject... orgs) {
        DynamicObject range = BusinessDataServiceHelper.newDynamicObject("soefam_manorgrange");
        range.set("manageorg", unit);
        range.set("controlclass", controlClass);
        range.set("enable", enable);
        // Status is always "C", whatever controlClass and enable are.
        range.set("status", "C");
        DynamicObject group = range.getDynamicObjectCollection("specialgroupentry").addNew();
        group.set("specialgroupname", text("组合一"));
        // Each group gets one special entry row with positiontype "2".
        group.getDynamicObjectCollection("specialentry").addNew().set("positiontype", "2");
        // Adds one org row per org, all with the same includeSub. With no orgs, the group has no
        // org rows.
        for (DynamicObject org : orgs) {
            DynamicObject row = group.getDynamicObjectCollection("specialorgentry").addNew();
            row.set("specialadmorg", org);
            row.set("specialincludesub", includeSub);
        }
        // The range is saved before it is returned, because the tests use its primary key and
        // reopen it with edit.
        SaveServiceHelper.save(new DynamicObject[]{range});
        return range;
    }

    /**
     * Tests call getModel and getChildren on the returned view to drive and inspect the bill.
     */
    static FormView edit(DynamicObject range) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("soefam_manorgrange");
        parameter.setPkId(range.getPkValue());
        parameter.setStatus(OperationStatus.EDIT);
        return Host.open(parameter, null);
    }
}
