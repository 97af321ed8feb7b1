/*
 * Opens two mobile pages through the test host and checks only what the opened views expose:
 * visibility flags, label texts, an image URL and the child forms they open. The feedback page
 * receives a page type, a target form and a prompt as custom parameters. The person page receives
 * the id of an application bill and shows the applicant's details gathered from the person, a
 * regional record and the bill. Each test starts from a reset applicant store.
 */
package kd.sihc.soefam.formplugin.mobile.common;

import kd.sihc.soefam.formplugin.StoreData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.sihc.soefam.formplugin.web.proutbapply.Applicants;

/**
 * The feedback page and the person page.
 */
class ApplyMobPagesTest {

    @BeforeEach
    void setUp() {
        Applicants.reset();
    }

    /**
     * Every feedback page here names soefam_proutbself_m as the form to open and uses the same
     * prompt, so only the page type differs between the cases.
     */
    private static FormView feedback(String pageType) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("soefam_applyfeedback_m");
        parameter.setCustomParam("pageType", pageType);
        parameter.setCustomParam("pageNumber", "soefam_proutbself_m");
        parameter.setCustomParam("prompt", "已删除");
        return Host.open(parameter, null);
    }

    @Test
    void feedbackShowsTheImageAndPromptOfItsTypeAndAddOpensANewBill() {
        FormView deleted = feedback("1");
        assertTrue(deleted.getVisible().get("delimage"));
        assertFalse(deleted.getVisible().get("successimage"));
        assertEquals("已删除", deleted.<Label>getControl("prompt").getText());
        // Add is expected to open the form passed as pageNumber, which becomes the feedback view's
        // first child.
        Host.click(deleted, "btn_add");
        assertEquals("soefam_proutbself_m", deleted.getChildren().get(0).getMeta().getId());

        // Types 2 and 3 are each checked by only the flags that tell them apart: type 2 shows the
        // view button, and type 3 shows the fail image and hides add.
        assertTrue(feedback("2").getVisible().get("btn_view"));
        assertTrue(feedback("3").getVisible().get("failimage"));
        assertFalse(feedback("3").getVisible().get("btn_add"));
    }

    @Test
    void personPageShowsTheApplicant() {
        DynamicObject depEmp = Applicants.depEmp("张三");
        DynamicObject person = depEmp.getDynamicObject("person");
        person.set("headsculpture", "head/zs.png");
        // Milliseconds of 365 days plus half a day: 86400000 × 365 + 43200000 lands at noon UTC on
        // 1971-01-01, so the date reads the same in any time zone less than twelve hours from UTC,
        // matching the expected birthday.
        person.set("birthday", new Date(86400000L * 365 + 43200000L));
        Store.save(person);
        // Political status and native place are stored on this regional record and not on the
        // person. Company, organisation and position are copied onto the bill from the employee
        // relation.
        StoreData.save("hrpi_perregion", "person", person, "politicalstatus", "群众", "nativeplace", "北京");
        DynamicObject bill = StoreData.save("soefam_faapplication", "person", person, "company", depEmp.get("company"),
                "adminorg", depEmp.get("adminorg"), "position", depEmp.get("position"));
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("soefam_personinfo_m");
        parameter.setCustomParam("id", bill.getPkValue());

        FormView page = Host.open(parameter, null);

        // All nine labels are joined with | so that a single assertion shows every field in order.
        // The number and gender come from the person that the applicant helper created.
        assertEquals("张三|P-张三|男|1971-01-01|群众|北京|集团|研发部|工程师", String.join("|",
                text(page, "name"), text(page, "number"), text(page, "gender"), text(page, "birthday"),
                text(page, "politicalstatus"), text(page, "nativeplace"), text(page, "company"), text(page, "adminorg"), text(page, "position")));
        // The avatar URL is the stored head sculpture path placed under /image/download/.
        assertEquals("/image/download/head/zs.png", page.<Image>getControl("avatar").getUrl());
    }

    private static String text(FormView page, String key) {
        return page.<Label>getControl(key).getText();
    }
}
