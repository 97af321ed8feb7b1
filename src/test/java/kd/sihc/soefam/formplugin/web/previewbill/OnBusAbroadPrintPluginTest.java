/*
 * Checks the print data of a public business abroad application under both the staff form and the
 * self-service form. The test stores one person with two certificates and a gender row, and saves
 * a bill with two visitors, one overseas row and one approval comment. It then reads each print
 * result by data source key: the form's own rows, personaudit and headperson. A second bill with
 * one visitor and no overseas row checks that only that visitor is printed.
 */
package kd.sihc.soefam.formplugin.web.previewbill;

import kd.sihc.soefam.formplugin.StoreData;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.sihc.soefam.formplugin.web.onbusabroadapply.OnBusData;
import kd.sihc.soefam.formplugin.web.proutbapply.Applicants;

class OnBusAbroadPrintPluginTest {

    @BeforeEach
    void setUp() {
        Applicants.reset();
    }

    @Test
    void visitorsGetTheirMajorCertificateAndGenderOverseasPeopleFollowAndTheHeadIsNamed() {
        DynamicObject depEmp = Applicants.depEmp("张三");
        DynamicObject person = depEmp.getDynamicObject("person");
        // Two certificates for the same person, and only the first is major. The expected idnoshow
        // of E111 means the non-major number 110101 must not be chosen.
        StoreData.save("hrpi_percre", "person", person, "number", "E111", "ismajor", Boolean.TRUE);
        StoreData.save("hrpi_percre", "person", person, "number", "110101", "ismajor", Boolean.FALSE);
        // The first visitor's isinhead field is expected to print this gender, not the 男 that
        // Applicants.depEmp saved on the person.
        StoreData.save("hrpi_pernontsprop", "person", person, "gender", StoreData.save("hbss_sex", "name", "女"));
        DynamicObject bill = OnBusData.bill("soefam_onbusabroad", "C-001", "C", depEmp, Applicants.depEmp("李四"));
        // Marks 张三 as head of the group, so headperson is expected to print that name.
        bill.getDynamicObjectCollection("vispersonentity").get(0).set("isinhead", "1");
        DynamicObject outRow = bill.getDynamicObjectCollection("outentryentity").addNew();
        outRow.set("outname", "Tom");
        outRow.set("organization", "ACME");
        // Saves again so the head flag and the overseas row, both set after OnBusData.bill's own
        // save, reach the store before printing.
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // The comment is keyed by the bill's primary key as a string, so it is the one record
        // personaudit should hold.
        StoreData.save("wf_hicomment", "businesskey", bill.getPkValue().toString(), "activityname", "外事审批", "time", 1L);

        for (String formId : new String[]{"soefam_onbusabroad", "soefam_onbusabroad_self"}) {
            Map<String, List<DataRowSet>> printed = Host.print(formId, bill.getPkValue());

            List<DataRowSet> visitors = printed.get(formId).get(0).getCollectionField("vispersonentity").getValue();
            // Three rows are expected: the two visitors, then the one overseas person at index 2.
            assertEquals(3, visitors.size());
            assertEquals("E111", visitors.get(0).getField("idnoshow").toString());
            assertEquals("女", visitors.get(0).getField("isinhead").toString());
            // 李四 has no certificate stored, so idnoshow prints as an empty string.
            assertEquals("", visitors.get(1).getField("idnoshow").toString());
            assertEquals("ACME", visitors.get(2).getField("affcompany.name").toString());
            assertEquals(1, ((CollectionField) printed.get("personaudit").get(0).getField("auditrecords")).size());
            assertEquals("张三", printed.get("headperson").get(0).getField("pername").toString());
        }
        // A bill for 张三 alone, with no overseas row, so the visitor collection is expected to hold
        // only one row.
        Object withoutOverseas = OnBusData.bill("soefam_onbusabroad", "C-002", "C", depEmp).getPkValue();
        assertEquals(1, Host.print("soefam_onbusabroad", withoutOverseas).get("soefam_onbusabroad").get(0)
                .getCollectionField("vispersonentity").size());
    }
}
