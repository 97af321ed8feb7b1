package kd.sihc.soefam.business.formservice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.certificate.MesReminderConstants;

/**
 * Form logic of the persons chosen for a reminder (soefam_selectperson and its full list soefam_viewallperson): the
 * ids of their certificates are kept in the page cache; the entry shows one row a person.
 */
public class SelectPersonFormService implements MesReminderConstants {

    private static final CertificateQueryService CERTIFICATE_QUERY_SERVICE = ServiceFactory.getService(CertificateQueryService.class);

    /**
     * Shows the persons of the selected certificates: those of the page cache, at first those that the form is
     * opened with (custom param id: a list of ids or its JSON text). Each person's row holds the filing person, the
     * name and the certificate types; the label tells how many persons there are.
     */
    public void initFilPerInfo(IFormView view) {
        // The custom param is read only on the first call. Later calls use the cache, so persons
        // removed by deleteFilPers stay removed.
        if (view.getPageCache().get(CACHE_CERT_IDS) == null) {
            Object ids = view.getFormShowParameter().getCustomParam("id");
            // The ids come as JSON text or as a list of any number type. toString then
            // Long.valueOf makes each a Long; for example, Integer 5 becomes 5L.
            List<Long> certIds = ids instanceof String ? SerializationUtils.fromJsonStringToList((String) ids, Long.class)
                    : ((List<?>) ids).stream().map(id -> Long.valueOf(id.toString())).collect(Collectors.toList());
            view.getPageCache().put(CACHE_CERT_IDS, SerializationUtils.toJsonString(certIds));
        }
        Map<Long, List<DynamicObject>> perInfoMap = getPerInfoMap(CERTIFICATE_QUERY_SERVICE.queryOrderNumById(
                "id,filperson,concerttype", getCertIds(view), null));
        DynamicObjectCollection rows = view.getModel().getEntryEntity(PERSON_ENTRY);
        // The entry is rebuilt from scratch so a second call does not duplicate rows.
        rows.clear();
        for (List<DynamicObject> certs : perInfoMap.values()) {
            DynamicObject row = rows.addNew();
            // All certificates in the list share one filing person, so the first supplies it and
            // the name.
            row.set("filperson", certs.get(0).getDynamicObject("filperson"));
            row.set("name", certs.get(0).get("filperson.person.name"));
            // Type names are joined with "、"; two certificates give "X、Y".
            row.set("certtype", certs.stream().map(cert -> cert.getString("concerttype.name")).collect(Collectors.joining("、")));
        }
        // The count is of persons, not certificates.
        view.<Label>getControl(PERSON_LABEL).setText(ResManager.loadKDString("共%s人", "SelectPersonFormService_0",
                "sihc-soefam-business", perInfoMap.size()));
    }

    /**
     * Removes the persons of the rows selected in the entry: their rows, and their certificates from the selection.
     */
    public void deleteFilPers(IFormView view) {
        EntryGrid grid = view.getControl(PERSON_ENTRY);
        int[] selected = grid.getSelectRows();
        DynamicObjectCollection rows = view.getModel().getEntryEntity(PERSON_ENTRY);
        // A set, so each person's certificates are filtered once.
        Set<Long> filPerIds = new HashSet<>();
        for (int row : selected) {
            filPerIds.add(rows.get(row).getLong("filperson.id"));
        }
        List<Long> certIds = new ArrayList<>();
        // Only the certificates of persons not selected are kept.
        for (DynamicObject cert : CERTIFICATE_QUERY_SERVICE.queryOrderNumById("id,filperson", getCertIds(view), null)) {
            if (!filPerIds.contains(cert.getLong("filperson.id"))) {
                certIds.add(cert.getLong("id"));
            }
        }
        updateFilPerInfo(view, SerializationUtils.toJsonString(certIds));
        // Rows are deleted from the highest index down, so each deletion leaves the lower indexes
        // still valid.
        java.util.Arrays.sort(selected);
        for (int i = selected.length - 1; i >= 0; i--) {
            view.getModel().deleteEntryRow(PERSON_ENTRY, selected[i]);
        }
        // Clears the selection, since the old indexes no longer match the rows.
        grid.selectRows(new int[0]);
        // Counted after the deletions, so it shows the remaining persons.
        view.<Label>getControl(PERSON_LABEL).setText(ResManager.loadKDString("共%s人", "SelectPersonFormService_0",
                "sihc-soefam-business", rows.size()));
    }

    /**
     * The ids of the selected certificates as JSON text.
     */
    public String getSelectedCertIdListStr(IFormView view) {
        return view.getPageCache().get(CACHE_CERT_IDS);
    }

    /**
     * The selection becomes the certificates of the ids in the JSON text.
     */
    public void updateFilPerInfo(IFormView view, String certIdListStr) {
        view.getPageCache().put(CACHE_CERT_IDS, certIdListStr);
    }

    /**
     * The certificates by the id of their filing person, in the order of the first certificate of each.
     */
    public Map<Long, List<DynamicObject>> getPerInfoMap(DynamicObject[] certs) {
        // A LinkedHashMap keeps persons in the order their first certificate comes.
        Map<Long, List<DynamicObject>> perInfoMap = new LinkedHashMap<>();
        for (DynamicObject cert : certs) {
            perInfoMap.computeIfAbsent(cert.getLong("filperson.id"), id -> new ArrayList<>()).add(cert);
        }
        return perInfoMap;
    }

    private List<Long> getCertIds(IFormView view) {
        return SerializationUtils.fromJsonStringToList(view.getPageCache().get(CACHE_CERT_IDS), Long.class);
    }
}
