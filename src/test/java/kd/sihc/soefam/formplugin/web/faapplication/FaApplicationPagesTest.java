/*
 * Drives the application pages through the Host harness and checks what each page shows or stores.
 * Termination is tried from three bill lists: selection and status checks run before a modal
 * dialog opens, and its confirm writes the new process status and refreshes the list. The other
 * tests open a bill and its child pages (the handling insight tab and the instruction guide) or a
 * standalone pick list. They compare the rows, visibility flags and packaged cell values the
 * plugins produce. Each test builds its own data after setUp resets Applicants and creates the
 * shared applicant.
 */
package kd.sihc.soefam.formplugin.web.faapplication;

import kd.sihc.soefam.formplugin.StoreData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.sihc.soefam.formplugin.web.proutbapply.Applicants;

/**
 * The shared application pages: termination from the list, handling insight, guide, read-only view and pick list.
 */
class FaApplicationPagesTest {

    /**
     * Tip raised when more than one row is selected for termination; the first test expects it for
     * a two-row selection.
     */
    private static final String ONE_ROW = "tip: 一次只能操作一条数据。";

    /**
     * Tip raised when a selected bill's process status is not one of the two the message names;
     * the bills made in status C and D get it.
     */
    private static final String NOT_TERMINABLE = "tip: 只可终止流程状态=待提交申请/申请审批中的单据。";

    /**
     * Employee record of 张三, used as the applicant of every bill these tests create.
     */
    private DynamicObject depEmp;

    @BeforeEach
    void setUp() {
        Applicants.reset();
        depEmp = Applicants.depEmp("张三");
    }

    /**
     * Parses minute-precision timestamps in yyyy-MM-dd HH:mm with a new formatter per call; a
     * ParseException is rethrown unchecked with the bad text as message, so fixture code needs no
     * throws clause.
     */
    private static Date time(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /**
     * Newest notification of the view; at least one must exist, since an empty list makes size() -
     * 1 negative and get fails.
     */
    private static String last(FormView view) {
        return view.getNotifications().get(view.getNotifications().size() - 1);
    }

    @Test
    void terminationOpensItsDialogForOneBillInProgressWhoseConfirmTerminatesItAndRefreshesTheList() {
        // A bill created and saved through the page, not through Applicants, is the row the
        // termination accepts; the test relies on it being list row 0.
        FormView draft = Host.openBill("soefam_proutbapply", null);
        Host.setValue(draft, "depemp", depEmp.getPkValue());
        draft.invokeOperation("save");
        Applicants.bill(depEmp, "B-002", "C");
        Applicants.bill(depEmp, "B-003", "D");
        ListView list = Host.openList("soefam_proutbapply");
        // With nothing selected, the termination stops at a choose-data tip before any status
        // check.
        list.invokeOperation("donothing_termination");
        assertEquals("tip: 请选择要执行的数据。", last(list));

        Host.selectRows(list, 0, 1);
        list.invokeOperation("donothing_termination");
        assertEquals(ONE_ROW, last(list));
        // Rows 1 and 2 hold the bills in status C and D; each is refused when selected alone.
        for (int row = 1; row <= 2; row++) {
            Host.selectRows(list, row);
            list.invokeOperation("donothing_termination");
            assertEquals(NOT_TERMINABLE, last(list));
        }
        // None of the refused attempts opened a child page.
        assertTrue(list.getChildren().isEmpty());

        // Only a single bill in an accepted status opens the termination dialog, modal over the
        // list.
        Host.selectRows(list, 0);
        list.invokeOperation("donothing_termination");
        FormView dialog = list.getChildren().get(0);
        assertEquals("soefam_terfaprocess", dialog.getMeta().getId());
        assertEquals(ShowType.Modal, dialog.getFormShowParameter().getOpenStyle().getShowType());
        // Confirming closes the dialog, runs refresh as the list's last operation and leaves the
        // bill in process status D.
        dialog.invokeOperation("confirm");
        assertTrue(dialog.isClosed());
        assertEquals("refresh", list.getOperations().get(list.getOperations().size() - 1));
        assertEquals("D", list.getRows().get(0).getString("processstatus"));
    }

    @Test
    void theNotGoingAbroadAndPublicBusinessListsTerminateTheSelectedBill() {
        // The same termination flow on two more lists: type A bills go to soefam_notgacapply and
        // type C bills to soefam_onbusabroad, each created in status B.
        for (String type : new String[]{"A", "C"}) {
            Applicants.bill(depEmp, type + "-001", "B", type);
            ListView list = Host.openList("A".equals(type) ? "soefam_notgacapply" : "soefam_onbusabroad");
            Host.selectRows(list, 0);
            list.invokeOperation("donothing_termination");
            list.getChildren().get(0).invokeOperation("confirm");
            assertEquals("D", list.getRows().get(0).getString("processstatus"));
        }
    }

    @Test
    void handlingInsightListsTheRegistrationsByTheBillsCertificateTypes() {
        DynamicObject passport = StoreData.save("soefam_concerttype", "number", "01", "name", "护照");
        DynamicObject hkPermit = StoreData.save("soefam_concerttype", "number", "02", "name", "港澳通行证");
        DynamicObject twPermit = StoreData.save("soefam_concerttype", "number", "03", "name", "台湾通行证");
        // The bill's certificate types form a collection holding the HK permit and then the
        // passport; the Taiwan permit is left out, so its registration must not appear.
        DynamicObjectCollection types = new DynamicObjectCollection(Store.type("soefam_faapplication_concerttype"), null);
        Arrays.asList(hkPermit, passport).forEach(type -> types.addNew().set("fbasedataid", type));
        Object faId = StoreData.save("soefam_faapplication", "applyformtype", "B", "concerttype", types).getPkValue();
        DynamicObject user = StoreData.save("bos_user", "name", "李四");
        DynamicObject passportCert = StoreData.save("soefam_certificate", "concerttype", passport, "managestatus", "A");
        DynamicObject hkCert = StoreData.save("soefam_certificate", "concerttype", hkPermit, "managestatus", "C");
        DynamicObject twCert = StoreData.save("soefam_certificate", "concerttype", twPermit, "managestatus", "B");
        // Lending registrations: the HK permit in state 1, the passport once in state 2 and once
        // in state 0 without a modifier, the Taiwan permit in state 1, and a return registration
        // for the HK permit in state 2.
        StoreData.save("soefam_certlentoutreg", "faid", faId, "certificate", hkCert, "registerstate", "1",
                "modifier", user, "modifytime", time("2024-03-04 10:30"));
        StoreData.save("soefam_certlentoutreg", "faid", faId, "certificate", passportCert, "registerstate", "2",
                "modifier", user, "modifytime", time("2024-03-05 09:00"));
        StoreData.save("soefam_certlentoutreg", "faid", faId, "certificate", passportCert, "registerstate", "0");
        StoreData.save("soefam_certlentoutreg", "faid", faId, "certificate", twCert, "registerstate", "1");
        StoreData.save("soefam_certreturnreg", "faid", faId, "certificate", hkCert, "registerstate", "2");
        FormView bill = Host.openBill("soefam_proutbapply", faId);

        // Selecting the insight tab opens the insight page as a child shown inside the insighttab
        // container.
        Host.selectTab(bill, "tabap", "insighttab");
        FormView view = bill.getChildren().get(0);
        assertEquals("insighttab", view.getFormShowParameter().getOpenStyle().getTargetKey());

        // Lent certificates come out passport first, although the bill lists the HK permit first;
        // the passport's state-0 registration adds no row.
        DynamicObjectCollection lent = view.getModel().getEntryEntity("entryentity1");
        assertEquals(Arrays.asList("护照", "港澳通行证"), lent.stream().map(row -> row.getString("certname1")).collect(Collectors.toList()));
        // The info line joins the modifier's name and the modify time: the state-2 passport row
        // reads as terminated lending, and the state-1 HK row reads as registered lending.
        assertEquals("李四于2024-03-05 09:00终止借出。", lent.get(0).getString("certinfo1"));
        assertEquals("李四于2024-03-04 10:30登记借出。", lent.get(1).getString("certinfo1"));
        // Card labels follow the same states: row 0 shows the termination label and hides the
        // complete label, while row 1 shows the complete label.
        CardEntry cards = view.getControl("entryentity1");
        assertTrue(cards.isChildVisible(0, "terminationlab1"));
        assertFalse(cards.isChildVisible(0, "completelab1"));
        assertTrue(cards.isChildVisible(1, "completelab1"));
        // certflex1 never gets a visibility entry; the return entry stays empty despite the HK
        // return registration, and its panel certflex2 is hidden.
        assertNull(view.getVisible().get("certflex1"));
        assertEquals(0, view.getModel().getEntryRowCount("entryentity2"));
        assertFalse(view.getVisible().get("certflex2"));

        // Switching to the apply form tab opens a second child in applyformflex, while the insight
        // page stays at index 0.
        Host.selectTab(bill, "tabap", "applyformtab");
        assertEquals("applyformflex", bill.getChildren().get(1).getFormShowParameter().getOpenStyle().getTargetKey());
    }

    @Test
    void theGuideShowsTheInstructionOfTheBillsApplyFormTypeOnly() {
        FormView bill = Host.openBill("soefam_proutbapply", Applicants.bill(depEmp, "B-001", "A").getPkValue());

        // Clicking viewinstruction opens the instruction page with only the proutbapply panel
        // visible.
        Host.click(bill, "viewinstruction");
        FormView guide = bill.getChildren().get(0);
        assertEquals("soefam_instruction", guide.getMeta().getId());
        assertTrue(guide.getVisible().get("proutbapplyinstruction"));
        assertFalse(guide.getVisible().get("notgacapplyinstruction"));
        assertFalse(guide.getVisible().get("oboutbapplyinstruction"));

        // Opened directly with apply form type D through its custom parameter, the page leaves
        // every visibility value false.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soefam_instruction");
        parameter.setCustomParam("applyformtype", "D");
        FormView none = Host.open(parameter, null);
        assertFalse(none.getVisible().values().stream().anyMatch(Boolean::booleanValue));
    }

    @Test
    void anApplicationOpensReadOnlyAndItsPickListPinsThePersonAndShowsThePlannedDates() throws ParseException {
        // The lend bill has a person and lend, leave and return dates, and the leave bill has only
        // leave and back dates; C-002 has no dates and falls outside the faIds filter.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Object lend = StoreData.save("soefam_faapplication", "billno", "A-001", "person", depEmp.getDynamicObject("person"),
                "planlenddate", day.parse("2024-03-05"), "planleavedate", day.parse("2024-03-06"),
                "planreturndate", day.parse("2024-03-20")).getPkValue();
        Object leave = StoreData.save("soefam_faapplication", "billno", "C-001", "planleavedate", day.parse("2024-04-10"),
                "planbackdate", day.parse("2024-04-15")).getPkValue();
        StoreData.save("soefam_faapplication", "billno", "C-002");

        // An application bill opens in view status.
        assertEquals(OperationStatus.VIEW, Host.openBill("soefam_faapplication", lend).getFormShowParameter().getStatus());

        // The casts assume the store returns Long keys; faIds is passed both as a custom parameter
        // and as the id-in filter, so only two rows load.
        List<Long> faIds = Arrays.asList((Long) lend, (Long) leave);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId("soefam_faapplication");
        parameter.setCustomParam("faIds", faIds);
        parameter.getListFilterParameter().setFilter(new QFilter("id", "in", faIds));
        ListView list = (ListView) Host.open(parameter, null);

        // The person's head sculpture and name are the only fixed columns, in that order.
        assertEquals(Arrays.asList("person.headsculpture", "person.name"), list.getListColumns().stream()
                .filter(ListColumn::isFixed).map(ListColumn::getListFieldKey).collect(Collectors.toList()));
        assertEquals(2, list.getPackagedRows().size());
        // The lend bill also has a leave date, yet the lend-or-leave column shows its lend date,
        // while the leave bill falls back to its leave date; both merged columns are formatted
        // with slashes.
        assertEquals("2024/03/05", list.getPackagedRows().get(0).get("planlendorleavedate"));
        assertEquals("2024/03/20", list.getPackagedRows().get(0).get("planreturnorbackdate"));
        assertEquals("2024/04/10", list.getPackagedRows().get(1).get("planlendorleavedate"));
        assertEquals("2024/04/15", list.getPackagedRows().get(1).get("planreturnorbackdate"));
    }
}
