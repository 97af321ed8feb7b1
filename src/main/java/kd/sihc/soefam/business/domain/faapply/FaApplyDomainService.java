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
 * Foreign-affairs applications (soefam_faapplication) as the certificate boxes name them: by the type of
 * their form (applyformtype) and by their applicant.
 */
public class FaApplyDomainService {

    private static final String FA_APPLICATION = "soefam_faapplication";

    /**
     * The application of that id, with its form type.
     */
    public DynamicObject getApplyformtype(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, FA_APPLICATION);
    }

    /**
     * The applications of those ids, by id.
     */
    public Map<Long, DynamicObject> getApplyformtypes(List<Long> faIds) {
        Map<Long, DynamicObject> applications = new HashMap<>(faIds.size());
        Arrays.stream(BusinessDataServiceHelper.load(FA_APPLICATION, "id,applyformtype,person",
                new QFilter("id", "in", faIds).toArray())).forEach(fa -> applications.put(fa.getLong("id"), fa));
        return applications;
    }

    /**
     * The name of an application form type: A not going abroad, B private travel, C public business.
     */
    public String applyFormTypeToString(Object applyFormType) {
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
        return application == null ? null : application.getString("person.name");
    }
}
