/*
 * Checks that opening a record from the private travel application list is refused while another
 * user holds a modify lock on it under the self-service form. One lock row is edited in three
 * steps: first a mobile client, then a web client, then the list's own form key. After the last
 * step the hyperlink opens the bill.
 */
package kd.sihc.soefam.formplugin.web.proutbapply;

import kd.sihc.soefam.formplugin.StoreData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;

class PROutBApplyListPluginTest {

    @BeforeEach
    void setUp() {
        Applicants.reset();
    }

    @Test
    void aRecordLockedForModifyOnTheOtherFormDoesNotOpen() {
        DynamicObject bill = Applicants.bill(Applicants.depEmp("张三"), "B-001", "A");
        DynamicObject user = StoreData.save("bos_user", "name", "李四");
        DynamicObject lock = StoreData.save("bos_datamutex", "entitykey", "soefam_proutbapply_self", "dataobjid", bill.getPkValue(),
                "operationkey", "modify", "client", "mobile", "user", user);
        ListView list = Host.openList("soefam_proutbapply");

        // The lock's client decides the wording: mobile gives 移动端 and web gives PC端. Both name the
        // lock's user.
        assertNull(Host.clickHyperLink(list, 0, "person_name"));
        assertEquals("error: 李四正在移动端编辑该记录，请稍后再试。", list.getNotifications().get(0));

        lock.set("client", "web");
        Store.save(lock);
        assertNull(Host.clickHyperLink(list, 0, "person_name"));
        assertEquals("error: 李四正在PC端编辑该记录，请稍后再试。", list.getNotifications().get(1));

        // A lock under the list's own form key does not block, so the link opens bill B-001.
        lock.set("entitykey", "soefam_proutbapply");
        Store.save(lock);
        assertEquals("B-001", Host.clickHyperLink(list, 0, "person_name").getModel().getValue("billno"));
    }
}
