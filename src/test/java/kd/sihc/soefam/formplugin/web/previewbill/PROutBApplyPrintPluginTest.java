/*
 * Checks the print data of a private travel application under its staff and self-service forms.
 * The test stores two certificates for the applicant, one of them major, and three approval
 * comments: two keyed by this bill's primary key and one by another key. Each print is then
 * checked for the major certificate number, the person's gender and the approval records.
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
import kd.sihc.soefam.formplugin.web.proutbapply.Applicants;

class PROutBApplyPrintPluginTest {

    @BeforeEach
    void setUp() {
        Applicants.reset();
    }

    @Test
    void printRowsGetTheMajorCertificateNumberGenderAndApprovalRecords() {
        DynamicObject depEmp = Applicants.depEmp("张三");
        DynamicObject person = depEmp.getDynamicObject("person");
        StoreData.save("hrpi_percre", "person", person, "number", "E111", "ismajor", Boolean.TRUE);
        StoreData.save("hrpi_percre", "person", person, "number", "110101", "ismajor", Boolean.FALSE);
        DynamicObject bill = Applicants.bill(depEmp, "B-001", "C");
        String key = bill.getPkValue().toString();
        // Both comments use the bill's key as a string. Their times are 2 and 3.
        StoreData.save("wf_hicomment", "businesskey", key, "activityname", "部门审批", "assignee", "李四", "message", "同意", "time", 2L);
        StoreData.save("wf_hicomment", "businesskey", key, "activityname", "外事审批", "assignee", "王五", "message", "同意", "time", 3L);
        // This comment carries another business key, and the expected count of 2 shows it is left
        // out.
        StoreData.save("wf_hicomment", "businesskey", "1", "activityname", "其他单据", "time", 1L);

        for (String formId : new String[]{"soefam_proutbapply", "soefam_proutbapply_self"}) {
            Map<String, List<DataRowSet>> printed = Host.print(formId, bill.getPkValue());

            DataRowSet row = printed.get(formId).get(0);
            // The major certificate number comes out in the inputdevicetype field.
            assertEquals("E111", row.getField("inputdevicetype").toString());
            assertEquals("男", row.getField("gender.name").toString());
            List<DataRowSet> records = ((CollectionField) printed.get("personaudit").get(0).getField("auditrecords")).getRows();
            assertEquals(2, records.size());
            // The comment saved second, with the larger time, is expected at index 1.
            assertEquals("外事审批", records.get(1).getField("activityname").toString());
        }
    }
}
