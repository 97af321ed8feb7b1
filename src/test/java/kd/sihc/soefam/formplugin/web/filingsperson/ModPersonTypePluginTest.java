/*
 * Drives the box that the modpertype operation opens from the pending-entry list. It checks which
 * rows the box fills in, which types its type picker offers and how a default type spreads to the
 * rows. It also covers how lines are added and deleted and what the pre-check writes back. setUp
 * empties the store and builds three fresh types before every test, so the three fields never
 * carry records over between tests. typeOf reloads a record by key, so the asserts read what the
 * pre-check stored and not the copy held in memory.
 */
package kd.sihc.soefam.formplugin.web.filingsperson;

import static kd.sihc.soefam.formplugin.web.filingsperson.FilPersonTestData.deny;
import static kd.sihc.soefam.formplugin.web.filingsperson.FilPersonTestData.employee;
import static kd.sihc.soefam.formplugin.web.filingsperson.FilPersonTestData.filingPerson;
import static kd.sihc.soefam.formplugin.web.filingsperson.FilPersonTestData.personType;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Changing the person type of filing persons from the pending-entry list.
 */
class ModPersonTypePluginTest {

    /**
     * The type fields are rebuilt by setUp before each test and are also used as the expected
     * stored values.
     */
    private DynamicObject leader;

    private DynamicObject secret;

    private DynamicObject special;

    @BeforeEach
    void setUp() {
        Store.clear();
        leader = personType("领导干部");
        secret = personType("涉密人员");
        special = personType("特殊人员");
    }

    /**
     * The record is reloaded from the store by its key, so a write made only in memory would not
     * pass.
     */
    private static Object typeOf(DynamicObject record) {
        return BusinessDataServiceHelper.loadSingle(record.getPkValue(), "soefam_filpermanage").get("recpersontype.id");
    }

    /**
     * Selects list rows 0 and 1, runs modpertype, and returns the newest child, which is the box
     * that operation opened.
     */
    private static FormView openBox(ListView list) {
        Host.selectRows(list, 0, 1);
        Host.operate(list, "modpertype");
        return list.getChildren().get(list.getChildren().size() - 1);
    }

    /**
     * Joins each entry row's reference name with commas in row order. Rows typed leader then
     * secret give the two names joined by one comma.
     */
    private static String rowTypes(FormView box, String field) {
        return box.getModel().getEntryEntity("entryentity").stream().map(row -> row.getString(field + ".name"))
            .collect(Collectors.joining(","));
    }

    @Test
    void changingTypesFillsTheRowsOffersOtherTypesAndWritesTheNewTypes() {
        DynamicObject zhang = filingPerson(employee("张三"), "1", leader);
        DynamicObject li = filingPerson(employee("李四"), "1", secret);
        DynamicObject wang = filingPerson(employee("王五"), "1", special);
        // This list-type 2 record is never offered. After the two selected persons fill the box,
        // the person picker holds exactly one row, the third list-type 1 person.
        filingPerson(employee("赵六"), "2", special);
        ListView list = Host.openList("soefam_filperlist");
        // Here the selection is set by primary key rather than by row index, as openBox does.
        list.getSelectedPks().addAll(Arrays.asList(zhang.getPkValue(), li.getPkValue()));
        Host.operate(list, "modpertype");
        FormView box = list.getChildren().get(0);
        assertEquals("soefam_modpertype", box.getMeta().getId());
        assertEquals("领导干部,涉密人员", rowTypes(box, "recpersontype"));

        Host.selectEntryRows(box, "entryentity", 1);
        // Row 1 currently has the secret type, so its picker lists the other two types, leader and
        // special, and leaves out the row's own type.
        ListView typePicker = (ListView) Host.clickF7(box, "modrecpersontype");
        assertEquals("领导干部,特殊人员", typePicker.getRows().stream().map(r -> r.getString("name")).collect(Collectors.joining(",")));

        // The default spreads only to rows whose current type differs. Row 0 already has leader,
        // so its new type stays null, while row 1 (secret) gets leader.
        Host.setValue(box, "defrecpersontype", leader.getPkValue());
        assertNull(box.getModel().getValue("modrecpersontype", 0));
        assertEquals("领导干部", box.getModel().getEntryEntity("entryentity").get(1).getString("modrecpersontype.name"));

        // addline opens a person picker as the last child. Picking its single row brings the entry
        // from two rows to three.
        Host.operate(box, "addline");
        ListView personPicker = (ListView) box.getChildren().get(box.getChildren().size() - 1);
        assertEquals(1, personPicker.getRows().size());
        Host.pick(personPicker, 0);
        assertEquals(3, box.getModel().getEntryRowCount("entryentity"));

        // With no entry row selected, delete only shows a tip and all three rows stay.
        Host.selectEntryRows(box, "entryentity");
        Host.operate(box, "deleteentry");
        assertEquals("tip: 请选择要删除的行。", box.getNotifications().get(0));
        assertEquals(3, box.getModel().getEntryRowCount("entryentity"));

        // Row 0 is set to secret directly on the model. Row 1 keeps leader from the default, and
        // the third person's stored type stays special, as the asserts after the pre-check show.
        box.getModel().setValue("modrecpersontype", secret.getPkValue(), 0);
        Host.operate(box, "sihc_precheck");

        // The box closes only after the pre-check has written the rows back.
        assertTrue(box.isClosed());
        assertEquals(secret.getPkValue(), typeOf(zhang));
        assertEquals(leader.getPkValue(), typeOf(li));
        assertEquals(special.getPkValue(), typeOf(wang));
    }

    @Test
    void withoutTheChangeRightThePreCheckDropsTheRowsAndWritesNothing() {
        DynamicObject zhang = filingPerson(employee("张三"), "1", leader);
        filingPerson(employee("李四"), "1", secret);
        // The right is denied to user id 1 on the list before it opens. The pre-check then empties
        // the entry, shows the permission error and leaves the box open.
        deny("soefam_filperlist", "modpertype");
        ListView list = Host.openList("soefam_filperlist");
        FormView box = openBox(list);
        // A default type is set so that there is a change to refuse. This is why the unchanged
        // stored type proves nothing was written.
        Host.setValue(box, "defrecpersontype", special.getPkValue());

        Host.operate(box, "sihc_precheck");

        assertEquals(0, box.getModel().getEntryRowCount("entryentity"));
        assertEquals("error: 无“modpertype”操作的权限。", box.getNotifications().get(0));
        assertFalse(box.isClosed());
        assertEquals(leader.getPkValue(), typeOf(zhang));
    }
}
