package kd.sihc.soefam.business.domain.faapply;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Go-abroad applications (soefam_faapplication).
 */
public class FaApplyDomainService {

    public static final String FA_APPLICATION = "soefam_faapplication";

    /**
     * The applications of the ids with the given properties and their id, narrowed by the filter where one is given.
     */
    public DynamicObject[] queryDynamicObjById(String properties, List<?> ids, QFilter filter) {
        QFilter idFilter = new QFilter("id", "in", ids);
        idFilter.and(filter);
        // id is always loaded in front of properties; "applyformtype" loads "id,applyformtype".
        return BusinessDataServiceHelper.load(FA_APPLICATION, "id," + properties, idFilter.toArray());
    }

    /**
     * The application of that id, with its form type.
     */
    public DynamicObject getApplyformtype(Object pk) {
        // Loads the whole application, not only its form type.
        return BusinessDataServiceHelper.loadSingle(pk, FA_APPLICATION);
    }

    /**
     * The applications of those ids, by id.
     */
    public Map<Long, DynamicObject> getApplyformtypes(List<Long> faIds) {
        // Ids that do not load are missing from the map, so a lookup gives null for them.
        Map<Long, DynamicObject> applications = new HashMap<>(faIds.size());
        Arrays.stream(BusinessDataServiceHelper.load(FA_APPLICATION, "id,applyformtype,person",
                new QFilter("id", "in", faIds).toArray())).forEach(fa -> applications.put(fa.getLong("id"), fa));
        return applications;
    }

    /**
     * The name of an application form type: A not going abroad, B private travel, C public business.
     */
    public String applyFormTypeToString(Object applyFormType) {
        // String.valueOf turns null into "null". That value, like any type other than A, B or C,
        // falls to default and gives null.
        switch (String.valueOf(applyFormType)) {
            case "A":
                return ResManager.loadKDString("不出国（境）申请单", "CertificateMgListPlugin_0", "sihc-soefam-formplugin");
            case "B":
                return ResManager.loadKDString("因私出国（境）申请单", "CertificateMgListPlugin_1", "sihc-soefam-formplugin");
            case "C":
                return ResManager.loadKDString("因公出国（境）申请单", "CertificateMgListPlugin_2", "sihc-soefam-formplugin");
            default:
                return null;
        }
    }

    /**
     * Who receives the certificates lent for the application: its applicant's name.
     */
    public String applyFormTypeToString(DynamicObject application) {
        // Reads person.name, so the application must be loaded with person, as getApplyformtypes
        // does.
        return application == null ? null : application.getString("person.name");
    }
}
