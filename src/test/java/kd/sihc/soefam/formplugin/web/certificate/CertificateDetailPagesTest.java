/*
 * Exercises the certificate detail page, the certificate information list with its slide-in
 * editor, the person certificate card and the foreign-affairs record cards, all opened through the
 * test host. Before each test the store is cleared and one passport certificate in stock status B
 * is stored for a person with gender and photo. Its filing person is linked to a relation that
 * gives the company, department and position read by the detail header. Tests then add info
 * records, extra certificates, applications and lend or return registrations, and check the views'
 * fields, visibility, notifications and child forms.
 */
package kd.sihc.soefam.formplugin.web.certificate;

import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.cell;
import static kd.sihc.soefam.formplugin.StoreData.date;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.deny;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.passport;
import static kd.sihc.soefam.formplugin.web.certificate.CertificateData.person;
import static kd.sihc.soefam.formplugin.StoreData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Image;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/**
 * The certificate detail page, its certificate information and foreign-affairs records, and a filing
 * person's certificate card.
 */
class CertificateDetailPagesTest {

    private DynamicObject certificate;

    @BeforeEach
    void putACertificateInTheStore() {
        // Clearing the whole store keeps records from earlier tests out of counts such as the
        // card's three rows.
        Store.clear();
        DynamicObject zhang = save("hrpi_person", "name", "张三", "gender", "男", "headsculpture", "zs.jpg");
        certificate = passport(zhang, "B", "C1", "1");
        DynamicObject relation = save("hrpi_empposorgrel", "company", save("bos_org", "name", "总公司"),
                "adminorg", save("bos_org", "name", "外事部"), "position", save("hbpm_position", "name", "专员"));
        // The filing person is saved again after the relation is set, because the passport helper
        // stored it before the relation existed.
        DynamicObject filPerson = certificate.getDynamicObject("filperson");
        filPerson.set("empposorgrel", relation);
        Store.save(filPerson);
    }

    /**
     * Both keys are always put, so personId is present in the map even when it is null, as most
     * callers pass it.
     */
    private static Map<String, Long> map(Long certId, Long personId) {
        Map<String, Long> map = new HashMap<>();
        map.put("certId", certId);
        map.put("personId", personId);
        return map;
    }

    private static FormView open(String formId, String key, Object value) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam(key, value);
        return Host.open(parameter, null);
    }

    /**
     * Returns the first child with that form id, or null when no such child opened. Later
     * assertions on a missing child then fail on the null.
     */
    private static FormView child(FormView view, String formId) {
        return view.getChildren().stream().filter(c -> c.getMeta().getId().equals(formId)).findFirst().orElse(null);
    }

    /**
     * Each info record points back at the setup certificate. Only the number and the validity end
     * vary between calls.
     */
    private DynamicObject certInfo(String number, String pervaldate) {
        return save("soefam_certinfo", "certificate", certificate, "certnumber", number, "signdate", date("2020-01-01"),
                "pervaldate", date(pervaldate), "signorg", "公安局", "signplace", "北京", "remarks", "备注", "effectivestatus", "1");
    }

    @Test
    void detailPageShowsTheHolderAndEditsStoragePlaceAndFileNumber() {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("soefam_certificate");
        parameter.setPkId(certificate.getPkValue());
        FormView page = Host.open(parameter, null);
        // The caption joins a fixed title with the holder's name.
        assertEquals("证照详情-张三", page.getFormShowParameter().getCaption());

        FormView head = child(page, "soefam_certificatedethead");
        assertEquals("/image/download/zs.jpg", head.<Image>getControl("userphoto").getUrl());
        assertEquals("男", head.getModel().getValue("gender"));
        assertEquals("总公司", head.getModel().getValue("company"));
        assertEquals("外事部", head.getModel().getValue("department"));
        assertEquals("专员", head.getModel().getValue("job"));
        assertEquals("B", head.getModel().getValue("stockstatus"));
        assertEquals("护照", ((DynamicObject) head.getModel().getValue("concerttype")).getString("name"));

        // donothing_stoedit unlocks the storage place and shows its save button. savedonothing
        // writes storage place and file number to the store and locks the field again.
        Host.operate(page, "donothing_stoedit");
        assertEquals(Boolean.TRUE, page.getEnabled().get("storageplace"));
        assertEquals(Boolean.TRUE, page.getVisible().get("savestoplace"));
        Host.setValue(page, "storageplace", "新柜");
        Host.setValue(page, "onfilenum", "F-9");
        Host.operate(page, "savedonothing");
        DynamicObject stored = Store.load("soefam_certificate", certificate.getPkValue());
        assertEquals("新柜", stored.getString("storageplace"));
        assertEquals("F-9", stored.getString("onfilenum"));
        assertEquals(Boolean.FALSE, page.getEnabled().get("storageplace"));

        // Cancel restores the value saved before this edit, shows the edit button again and leaves
        // the model unchanged.
        Host.operate(page, "donothing_stoedit");
        Host.setValue(page, "storageplace", "别处");
        Host.click(page, "cancel");
        assertEquals("新柜", page.getModel().getValue("storageplace"));
        assertEquals(Boolean.TRUE, page.getVisible().get("edit"));
        assertFalse(page.getModel().getDataChanged());

        // a holder without a photo: the page opens with an empty photo and the rest of the header
        DynamicObject holder = (DynamicObject) certificate.get("filperson.person");
        // Without a photo the URL is an empty string rather than a download path, and the other
        // header fields still load.
        holder.set("headsculpture", null);
        Store.save(holder);
        head = child(Host.open(parameter, null), "soefam_certificatedethead");
        assertEquals("", head.<Image>getControl("userphoto").getUrl());
        assertEquals("外事部", head.getModel().getValue("department"));
    }

    @Test
    void infoListEditsARecordInTheSlideFormAfterTheEditRight() {
        // The expired record is stored first and the current one second, and the list is expected
        // to show them in that order, with C1 on row 1. The certificate's own certinfo is then
        // pointed at the current record.
        DynamicObject gone = certInfo("C0", "2020-12-31");
        DynamicObject current = certInfo("C1", "2030-01-01");
        certificate.set("certinfo", Store.load("soefam_certinfo", current.getPkValue()));
        Store.save(certificate);
        FormView list = open("soefam_certificatedet", "map", map(certificate.getLong("id"), null));
        assertEquals(2, list.getModel().getEntryRowCount("entryentity"));
        assertEquals("C1", cell(list, "certnumber", 1));

        // The record behind row 0 is deleted while the list is still showing it, so the precheck
        // reports the record as gone instead of opening an editor.
        Store.delete("soefam_certinfo", gone.getPkValue());
        Host.selectEntryRows(list, "entryentity", 0);
        Host.operate(list, "sihc_precheck");
        assertEquals(Arrays.asList("error: 数据已不存在，请刷新页面。"), list.getNotifications());

        // Row 1 holds the current record, so the slide editor opens on its pk.
        Host.selectEntryRows(list, "entryentity", 1);
        Host.operate(list, "sihc_precheck");
        FormView slide = child(list, "soefam_certificateser");
        assertEquals(current.getPkValue(), slide.getModel().getValue("id"));
        assertEquals("C1", slide.getModel().getValue("certnumber"));

        // another page editing meanwhile keeps its own record and page; closing its editor after
        // the page has closed refreshes nothing
        FormView other = open("soefam_certificatedet", "map", map(certificate.getLong("id"), null));
        Host.selectEntryRows(other, "entryentity", 0);
        Host.operate(other, "sihc_precheck");
        other.close();
        child(other, "soefam_certificateser").close();

        // Effective status follows the validity end: an end that has already passed gives 0, and a
        // far later end gives 1.
        Host.setValue(slide, "pervaldate", date("2021-06-30"));
        assertEquals("0", slide.getModel().getValue("effectivestatus"));
        Host.setValue(slide, "pervaldate", date("2099-06-30"));
        assertEquals("1", slide.getModel().getValue("effectivestatus"));
        Host.setValue(slide, "certnumber", "E9");
        // Saving through the slide updates the store and refreshes the list, where the edited
        // record is now row 0 because the other record was deleted. The person card reads the same
        // number.
        Host.operate(slide, "sihc_precheck");
        assertEquals("success: 保存成功。", slide.getNotifications().get(0));
        assertEquals("E9", Store.load("soefam_certinfo", current.getPkValue()).getString("certnumber"));
        assertEquals("E9", cell(list, "certnumber", 0));
        FormView card = open("soefam_certinfodet", "id", Collections.singletonList(certificate.getLong("filperson.person.id")));
        assertEquals("E9", cell(card, "certnumber", 0));

        // With edit denied on soefam_certificate for user 1, the precheck stops with a permission
        // error and opens no editor.
        deny("edit");
        FormView denied = open("soefam_certificatedet", "map", map(certificate.getLong("id"), null));
        Host.selectEntryRows(denied, "entryentity", 0);
        Host.operate(denied, "sihc_precheck");
        assertEquals(Arrays.asList("error: 无“edit”操作的权限。"), denied.getNotifications());
        assertTrue(denied.getChildren().isEmpty());
    }

    @Test
    void uploadingAFaceImageAsksTheOcrLicenceWhichRefusesSoNothingIsRecognised() {
        certInfo("C1", "2030-01-01");
        FormView list = open("soefam_certificatedet", "map", map(certificate.getLong("id"), null));
        Host.selectEntryRows(list, "entryentity", 0);
        Host.operate(list, "sihc_precheck");
        FormView slide = child(list, "soefam_certificateser");

        // Setting a face image goes through the OCR licence check. With the check refusing, the
        // number stays as it was, no message is shown and no loading indicator is left open.
        Host.setValue(slide, "faceimage", "new.jpg");
        assertEquals("C1", slide.getModel().getValue("certnumber"));
        assertTrue(slide.getNotifications().isEmpty());
        assertNull(slide.getLoading());
    }

    @Test
    void personCardHasOneRowACertificateAndTheStockTotals() {
        DynamicObject holder = (DynamicObject) certificate.get("filperson.person");
        DynamicObject filPerson = certificate.getDynamicObject("filperson");
        // Two more certificates for the same filing person, in stock statuses A and D and without
        // info records. Together with the setup's B certificate this gives one of each status, so
        // each stock total is 1 and the overall total is 3.
        save("soefam_certificate", "filperson", filPerson, "stockstatus", "A");
        save("soefam_certificate", "filperson", filPerson, "stockstatus", "D");

        FormView card = open("soefam_certinfodet", "id", Collections.singletonList(holder.getLong("id")));
        assertEquals(3, card.getModel().getEntryRowCount("entryentity"));
        // Row 0 is the setup certificate, the only one with an info record, and its validity date
        // is shown as yyyy-MM-dd text.
        assertEquals("C1", cell(card, "certnumber", 0));
        assertEquals("2030-01-01", cell(card, "pervaldate", 0));
        assertEquals(3, card.getModel().getValue("certnum"));
        assertEquals(1, card.getModel().getValue("notinnum"));
        assertEquals(1, card.getModel().getValue("innum"));
        assertEquals(1, card.getModel().getValue("outnum"));
    }

    @Test
    void foreignAffairsRecordsShowOneCardAnApplicationNewestFirst() {
        long personId = certificate.getLong("filperson.person.id");
        // Application A is a borrowing with planned lend and return dates, and application B is a
        // trip with planned leave and back dates and two destination countries.
        DynamicObject borrow = save("soefam_faapplication", "applyformtype", "A", "processstatus", "3",
                "planlenddate", new Timestamp(date("2024-03-01").getTime()), "planreturndate", new Timestamp(date("2024-03-05").getTime()));
        DynamicObject trip = save("soefam_faapplication", "applyformtype", "B", "processstatus", "2",
                "planleavedate", new Timestamp(date("2024-05-01").getTime()), "planbackdate", new Timestamp(date("2024-05-10").getTime()));
        for (String country : Arrays.asList("日本", "韩国")) {
            trip.getDynamicObjectCollection("gotocountry").addNew().set("fbasedataid", save("bd_country", "name", country));
        }
        Store.save(trip);
        save("soefam_certlentoutreg", "certificate", certificate, "faid", borrow.getLong("id"), "lenddate", date("2024-03-01"), "receiver", "张三");
        save("soefam_certlentoutreg", "certificate", certificate, "faid", trip.getLong("id"), "lenddate", date("2024-04-28"), "receiver", "王五");
        save("soefam_certreturnreg", "certificate", certificate, "faid", trip.getLong("id"), "returndate", date("2024-05-12"));
        // This application has no plan dates, yet its lend registration is the latest of the
        // three.
        DynamicObject undated = save("soefam_faapplication", "applyformtype", "B", "processstatus", "1");
        save("soefam_certlentoutreg", "certificate", certificate, "faid", undated.getLong("id"), "lenddate", date("2024-06-01"), "receiver", "赵六");

        // The expected order follows the planned start dates, newest first: the trip (leave
        // 2024-05-01), then the borrowing (lend 2024-03-01), then the application without plan
        // dates last at index 2, even though its lend date is the newest.
        FormView records = open("soefam_certificatedetfrec", "map", map(certificate.getLong("id"), personId));
        assertEquals(Boolean.FALSE, records.getVisible().get("nodataflex"));
        assertEquals(Boolean.TRUE, records.getVisible().get("forrecflex"));
        assertEquals(3, records.getChildren().size());
        assertEquals(undated.getString("id"), records.getChildren().get(2).getFormShowParameter().getCustomParam("faid"));
        FormView newest = records.getChildren().get(0);
        assertEquals("日本;韩国", newest.getModel().getValue("gotocountry").toString());
        assertEquals("B", newest.getModel().getValue("applyformtype"));
        assertEquals("2", newest.getModel().getValue("processstatus"));
        // plannum counts both end days: 2024-05-01 to 2024-05-10 gives 10, and the borrowing's
        // 2024-03-01 to 2024-03-05 gives 5.
        assertEquals(10L, newest.getModel().getValue("plannum"));
        assertEquals(date("2024-04-28"), cell(newest, "lenddate", 0));
        assertEquals("王五", cell(newest, "receiver", 0));
        assertEquals(date("2024-05-12"), cell(newest, "returndate", 0));

        FormView older = records.getChildren().get(1);
        // The borrowing card hides the countries field. Having no return registration, it shows an
        // empty return date.
        assertEquals(Boolean.FALSE, older.getVisible().get("gotocountry"));
        assertEquals(5L, older.getModel().getValue("plannum"));
        assertNull(cell(older, "returndate", 0));
        // View opens the borrowing bill on the soefam_notgacapply form in VIEW status.
        Host.click(older, "view");
        BillShowParameter bill = (BillShowParameter) older.getChildren().get(0).getFormShowParameter();
        assertEquals("soefam_notgacapply", bill.getFormId());
        assertEquals(borrow.getLong("id"), bill.getPkId());
        assertEquals(OperationStatus.VIEW, bill.getStatus());

        // A certificate without registrations gives no cards and leaves the no-data flag unset.
        FormView none = open("soefam_certificatedetfrec", "map", map(passport(person("李四"), "B", "C2", "1").getLong("id"), null));
        assertTrue(none.getChildren().isEmpty());
        assertNull(none.getVisible().get("nodataflex"));
    }
}
