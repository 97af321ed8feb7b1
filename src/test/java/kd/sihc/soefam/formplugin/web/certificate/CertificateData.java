package kd.sihc.soefam.formplugin.web.certificate;

import static kd.sihc.soefam.formplugin.StoreData.save;
import static kd.sihc.soefam.formplugin.StoreData.date;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Certificates, HR credentials and rights that the certificate tests put in the store.
 */
final class CertificateData {

    private CertificateData() {
    }

    static DynamicObject person(String name) {
        return save("hrpi_person", "name", name);
    }

    /** A passport (credential type PT01) of the person in the given stock status, with its certificate info. */
    static DynamicObject passport(DynamicObject person, String stockStatus, String certNumber, String effectiveStatus) {
        // Each call saves a new PT01 credential type, so two passports carry distinct type records
        // with the same number.
        DynamicObject credentialType = save("hbss_credentialstype", "number", "PT01");
        DynamicObject type = save("soefam_concerttype", "name", "护照", "credentialstype", credentialType);
        // A new filing person is also saved for each passport, even for the same person.
        DynamicObject filPerson = save("soefam_filpermanage", "person", person);
        DynamicObject certInfo = save("soefam_certinfo", "certnumber", certNumber, "signdate", date("2020-01-01"),
                "pervaldate", date("2030-01-01"), "signorg", "公安局", "signplace", "北京", "remarks", "旧证", "effectivestatus", effectiveStatus);
        return save("soefam_certificate", "filperson", filPerson, "concerttype", type, "stockstatus", stockStatus,
                "storageplace", "柜" + certNumber, "onfilenum", "F-" + certNumber, "certinfo", certInfo);
    }

    /** An HR credential of the person of type PT01. */
    static void hrCredential(DynamicObject person, String number, Date expirationDate) {
        // Here too the credential type is saved anew on each call; every date except the
        // expiration is fixed.
        save("hrpi_percre", "person", person, "credentialstype", save("hbss_credentialstype", "number", "PT01"),
                "number", number, "issuedate", date("2024-01-01"), "expirationdate", expirationDate,
                "issuingauthor", "出入境管理局", "issuingplace", "上海", "faceimage", "face-" + number + ".jpg");
    }

    static DynamicObject deny(String permItem) {
        // A refusal for user 1 on the certificate entity, marked by allow false.
        return save(PermissionServiceHelper.GRANT, "user", 1L, "entity", "soefam_certificate", "permitem", permItem, "allow", false);
    }

    /** Opens a registration box on the certificates, as the certificate list does. */
    static FormView openBox(String formId, DynamicObject... certificates) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Passes idList as a list of Long ids, in the order the certificates are given.
        parameter.setCustomParam("idList", Arrays.asList(Arrays.stream(certificates).map(c -> c.getLong("id")).toArray(Long[]::new)));
        return Host.open(parameter, null);
    }

    /** Opens the registration history of the certificate, as its detail page does. */
    static FormView history(DynamicObject certificate) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soefam_certregrecord");
        // The history page gets the id inside a map, under certId.
        parameter.setCustomParam("map", Collections.singletonMap("certId", certificate.getLong("id")));
        return Host.open(parameter, null);
    }

    static Object cell(FormView view, String field, int row) {
        // Rows count from 0 in entryentity.
        return view.getModel().getEntryEntity("entryentity").get(row).get(field);
    }
}
