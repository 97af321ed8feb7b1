/*
 * Checks that the not-going-abroad application list will not open a bill from its person-name
 * hyperlink while a modify lock on that bill is registered under the other of the two forms, the
 * admin form and the self-service one. The error names the user who holds the lock and the kind of
 * client they use. One lock row is retargeted and saved again between steps, so the assertions
 * depend on their order.
 */
package kd.sihc.soefam.formplugin.web.notgacapply;

import kd.sihc.soefam.formplugin.StoreData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;
import kd.sihc.soefam.formplugin.web.proutbapply.Applicants;

class NotGACApplyListPluginTest {

    @BeforeEach
    void setUp() {
        Applicants.reset();
    }

    @Test
    void aRecordLockedForModifyOnTheOtherFormDoesNotOpen() {
        DynamicObject depEmp = Applicants.depEmp("张三");
        Applicants.signIn(1L, depEmp);
        // Two bills exist for the person, but the list is expected to show a single row, so this
        // B-numbered bill must stay out of this list.
        Applicants.bill(depEmp, "B-001", "A");
        DynamicObject bill = Applicants.bill(depEmp, "A-001", "A", "A");
        DynamicObject user = StoreData.save("bos_user", "name", "李四");
        // The lock is registered under the self-service form, which is the other form from the
        // admin list's point of view. The client value mobile appears as 移动端 in the error.
        DynamicObject lock = StoreData.save("bos_datamutex", "entitykey", "soefam_notgacapply_self", "dataobjid", bill.getPkValue(),
                "operationkey", "modify", "client", "mobile", "user", user);
        ListView list = Host.openList("soefam_notgacapply");
        assertEquals(1, list.getRows().size());

        assertNull(Host.clickHyperLink(list, 0, "person_name"));
        assertEquals("error: 李四正在移动端编辑该记录，请稍后再试。", list.getNotifications().get(0));
        // Once the lock is registered under the admin form itself, the admin list no longer sees a
        // conflicting lock, and the same click opens A-001.
        lock.set("entitykey", "soefam_notgacapply");
        Store.save(lock);
        assertEquals("A-001", Host.clickHyperLink(list, 0, "person_name").getModel().getValue("billno"));

        // The lock now sits on the admin form with client web, so it is the self-service list that
        // refuses, and the message words the client as PC端.
        lock.set("client", "web");
        Store.save(lock);
        ListView selfList = Host.openList("soefam_notgacapply_self");
        assertNull(Host.clickHyperLink(selfList, 0, "person_name"));
        assertEquals("error: 李四正在PC端编辑该记录，请稍后再试。", selfList.getNotifications().get(0));
    }
}
