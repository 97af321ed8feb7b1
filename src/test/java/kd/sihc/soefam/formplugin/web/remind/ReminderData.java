package kd.sihc.soefam.formplugin.web.remind;

import static kd.sihc.soefam.formplugin.StoreData.save;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * What the reminder tests put in the store: the signed-in sender, the templates of the not-in-stock reminder in the
 * sender's org and another org, and certificates of two persons (张三 with two, reachable on every channel; 李四 with
 * one and no contacts).
 */
final class ReminderData {

    /**
     * put() sets the current user to this id, so the tests run as the sender.
     */
    static final long SENDER = 1L;

    static DynamicObject zhang1;

    static DynamicObject zhang2;

    static DynamicObject li;

    static DynamicObject template;

    static DynamicObject otherTemplate;

    /** The sender's org, which the certificates belong to. */
    private static DynamicObject org;

    private ReminderData() {
    }

    static void put() {
        // Each test starts from an empty store. The static fields are reassigned below on every
        // call.
        Store.clear();
        RequestContext.get().setCurrUserId(SENDER);
        save("bos_user", "id", SENDER, "name", "王管理");
        DynamicObject sender = save("hrpi_person", "name", "王管理");
        save("hrpi_employee", "user", SENDER, "person", sender);
        save("hrpi_percontact", "person", sender, "busemail", "wang@example.com");
        // The sender is granted org 10, which is the org of T1 and of every certificate. T0 is
        // created in org 20.
        save("perm_orggrant", "user", SENDER, "org", 10L);
        DynamicObject scene = save("soebs_usescene", "id", 1001L, "name", "入库提醒");
        save("soebs_tempvariable", "usescene", scene, "fieldname", "pername", "name", "姓名");
        save("soebs_tempvariable", "usescene", scene, "fieldname", "certname", "name", "证照");
        // This must run before certificate() is first called, because certificate() reads org.
        // Otherwise the certificates would get null, or the previous test's org.
        org = save("bos_org", "id", 10L);
        otherTemplate = save("soebs_msgtemplate", "number", "T0", "usescene", scene, "createorg", save("bos_org", "id", 20L),
                "sendchannel", "1,", "smstemplate", "别的组织");
        // T1 lists three send channels, while T0 lists one.
        template = save("soebs_msgtemplate", "number", "T1", "usescene", scene, "createorg", org,
                "sendchannel", "0,1,2,", "emailtheme", "证照入库", "emailtemplate", "<p>{姓名}：请交{证照}</p>",
                "smstemplate", "{姓名}请交{证照}", "systemplate", "{姓名}：{证照}待入库");
        DynamicObject zhang = save("hrpi_person", "name", "张三");
        save("hrpi_percontact", "person", zhang, "phone", "13800000000", "busemail", "zhang@example.com");
        // Only 张三 is tied to a user. 李四 has neither a user nor a contact row.
        save("hrpi_employee", "user", 2L, "person", zhang);
        DynamicObject zhangFiling = save("soefam_filpermanage", "person", zhang);
        // Both certificates hang on one filing person, so the picker shows 张三 once, with both
        // types.
        zhang1 = certificate(zhangFiling, "护照");
        zhang2 = certificate(zhangFiling, "港澳通行证");
        li = certificate(save("soefam_filpermanage", "person", save("hrpi_person", "name", "李四")), "护照");
    }

    private static DynamicObject certificate(DynamicObject filPerson, String type) {
        return save("soefam_certificate", "filperson", filPerson, "concerttype", save("soefam_concerttype", "name", type),
                "stockstatus", "A", "managestatus", "A", "org", org);
    }

    /** The not-in-stock list, its certificates all selected for the reminder, which opens from it. */
    static FormView openReminder() {
        // Rows 0, 1 and 2 are all three certificates. The reminder is the newest child of the
        // list.
        ListView list = Host.openList("soefam_certificatedidno");
        Host.selectRows(list, 0, 1, 2);
        Host.operate(list, "instoreremin");
        return list.getChildren().get(list.getChildren().size() - 1);
    }
}
