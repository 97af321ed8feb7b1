/*
 * Runs the host's early warning on travel applications and checks the messages it produces. The
 * filter and formula choose the applications, the visitors who still have certificates to return
 * become the receivers, and TEMPLATE is filled for each message. The setup stores three persons
 * with user links, puts wang on the white list, and stores return registrations over three type B
 * applications and one type C application; all are pending (state 0) except one done (state 1).
 * The refusal of a formula that yields no boolean, and the fields offered to the designer, are
 * checked as well.
 */
package kd.sihc.soefam.formplugin.web.earlywarn;

import static kd.sihc.soefam.formplugin.StoreData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.service.earlywarn.EarlyWarnService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * The early warning on travel applications: data source, receivers and message compiler, run by the host's
 * early-warning service.
 */
class EarlyWarnProutbapplyTest {

    /**
     * Filled per message: billno from the application, person.name from the visitor, and
     * concerttype.name joined with 、 over that visitor's pending certificates, as the expected
     * texts show.
     */
    private static final String TEMPLATE = "${billno} ${person.name}：请归还${concerttype.name}";

    private DynamicObject zhang;

    private DynamicObject li;

    private DynamicObject wang;

    @BeforeEach
    void putApplications() {
        Store.clear();
        zhang = save("hrpi_person", "name", "张三");
        li = save("hrpi_person", "name", "李四");
        wang = save("hrpi_person", "name", "王五");
        // Links each person to a user id; the receivers of a message are these ids.
        save("hrpi_personuserrel", "person", zhang, "user", 2001L);
        save("hrpi_personuserrel", "person", li, "user", 2002L);
        save("hrpi_personuserrel", "person", wang, "user", 2003L);
        // wang is on the white list, so his message is still produced, but with 0 as its only
        // receiver.
        save("soebs_whitelist", "person", wang);
        DynamicObject passport = save("soefam_concerttype", "name", "护照");
        DynamicObject permit = save("soefam_concerttype", "name", "港澳通行证");
        DynamicObject zhangPassport = certificate(zhang, passport);
        DynamicObject zhangPermit = certificate(zhang, permit);
        DynamicObject liPassport = certificate(li, passport);
        DynamicObject wangPassport = certificate(wang, passport);
        DynamicObject first = application("FA001", "B", zhang, li);
        DynamicObject second = application("FA002", "B", zhang, wang);
        DynamicObject third = application("FA003", "B", li);
        DynamicObject publicTask = application("FA004", "C", li);
        save("soefam_certreturnreg", "certificate", zhangPassport, "faid", first.getPkValue(), "registerstate", "0");
        save("soefam_certreturnreg", "certificate", zhangPermit, "faid", second.getPkValue(), "registerstate", "0");
        // A done registration (state 1): li's passport is not pending on FA001.
        save("soefam_certreturnreg", "certificate", liPassport, "faid", first.getPkValue(), "registerstate", "1");
        save("soefam_certreturnreg", "certificate", liPassport, "faid", third.getPkValue(), "registerstate", "0");
        // Pending on a type C application, which the schedule's type B filter leaves out.
        save("soefam_certreturnreg", "certificate", liPassport, "faid", publicTask.getPkValue(), "registerstate", "0");
        save("soefam_certreturnreg", "certificate", wangPassport, "faid", second.getPkValue(), "registerstate", "0");
    }

    /**
     * Stores a certificate of the given type for a new filing person of the given person.
     */
    private static DynamicObject certificate(DynamicObject person, DynamicObject type) {
        return save("soefam_certificate", "filperson", save("soefam_filpermanage", "person", person), "concerttype", type);
    }

    /**
     * Adds one vispersonentity row per visitor, in the order given, then saves the application.
     */
    private static DynamicObject application(String billNo, String formType, DynamicObject... visitors) {
        DynamicObject application = BusinessDataServiceHelper.newDynamicObject("soefam_faapplication");
        application.set("billno", billNo);
        application.set("applyformtype", formType);
        for (DynamicObject visitor : visitors) {
            application.getDynamicObjectCollection("vispersonentity").addNew().set("visperson", visitor);
        }
        SaveServiceHelper.save(new DynamicObject[]{application});
        return application;
    }

    /**
     * The filter keeps type B applications; the formula narrows them further, or changes nothing
     * when null. The single-message content is TEMPLATE.
     */
    private static WarnSchedule travelSchedule(String formula) {
        WarnSchedule schedule = new WarnSchedule("soefam_faapplication");
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(new SimpleFilterRow("applyformtype", "=", "B"));
        schedule.setFilterCondition(condition);
        schedule.setFormula(formula);
        schedule.getMessageConfig().setSingleContent(TEMPLATE);
        return schedule;
    }

    /**
     * Keys the receivers by message text, so two messages with the same text would keep only the
     * receivers of the last one.
     */
    private static Map<String, List<Long>> receiversByMessage(List<DynamicObject> messages) {
        Map<String, List<Long>> sent = new HashMap<>();
        for (DynamicObject message : messages) {
            sent.put(message.getString("content"), (List<Long>) message.get("receivers"));
        }
        return sent;
    }

    @Test
    void scheduleWarnsEachVisitorWithCertificatesToReturnAndSkipsWhiteListedReceivers() {
        // FA003 is excluded, so there are two messages. zhang appears once, with both pending
        // certificates even though the permit's registration is on FA002. wang appears on FA002.
        // li's only pending type B registration is on FA003.
        List<DynamicObject> messages = Host.earlyWarn(travelSchedule("billno != 'FA003'"));

        Map<String, List<Long>> sent = receiversByMessage(messages);
        assertEquals(2, sent.size(), sent.toString());
        assertEquals(Collections.singletonList(2001L), sent.get("FA001 张三：请归还护照、港澳通行证"));
        assertEquals(Collections.singletonList(0L), sent.get("FA002 王五：请归还护照"));
        // One bos_warnmessage record is stored per message produced.
        assertEquals(2, BusinessDataServiceHelper.load("bos_warnmessage", null, new QFilter[0]).length);
    }

    @Test
    void withoutFormulaEveryApplicationOfTheConditionCounts() {
        // With FA003 included, li's pending passport adds a third message, and that message
        // carries FA001's bill number.
        Map<String, List<Long>> sent = receiversByMessage(Host.earlyWarn(travelSchedule(null)));

        assertEquals(3, sent.size(), sent.toString());
        assertEquals(Collections.singletonList(2002L), sent.get("FA001 李四：请归还护照"));
    }

    @Test
    void formulaThatGivesNoYesOrNoIsRefusedWithTheCodesMessage() {
        // A formula that evaluates to a bill number rather than true or false makes the run throw
        // with this message.
        KDBizException error = assertThrows(KDBizException.class, () -> Host.earlyWarn(travelSchedule("billno")));

        assertEquals("表达式执行出错，请检查表达式。", error.getMessage());
    }

    @Test
    void designerOffersTheFieldsOfTheApplicationMetadata() {
        // The tree has a node for the entry, whose children have ids prefixed by the entry key,
        // alongside header fields with their captions.
        TreeNode tree = EarlyWarnService.singleMessageFieldTree("soefam_faapplication");
        TreeNode entry = tree.getChildren().stream().filter(n -> "vispersonentity".equals(n.getId())).findFirst().get();
        assertEquals("出访人员", entry.getText());
        assertEquals("vispersonentity.visperson", entry.getChildren().get(0).getId());
        assertTrue(tree.getChildren().stream().anyMatch(n -> "billno".equals(n.getId()) && "单据编号".equals(n.getText())));

        // Each filter column is written as field name=caption, so entry fields and header fields
        // can be checked the same way.
        List<String> columns = EarlyWarnService.commonFilterColumns("soefam_faapplication").stream()
                .map(c -> c.get("fieldName") + "=" + c.get("caption")).collect(Collectors.toList());
        assertTrue(columns.contains("vispersonentity.visperson=出访人"), columns.toString());
        assertTrue(columns.contains("applyformtype=申请单类型"), columns.toString());
    }
}
