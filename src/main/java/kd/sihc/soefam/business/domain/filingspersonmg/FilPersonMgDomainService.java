package kd.sihc.soefam.business.domain.filingspersonmg;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * Filing person management (soefam_filpermanage).
 */
public class FilPersonMgDomainService {

    public static FilPersonMgDomainService init() {
        return ServiceFactory.getService(FilPersonMgDomainService.class);
    }

    /**
     * The filing person of that id, or null.
     */
    public DynamicObject queryOne(Long pkId) {
        return BusinessDataServiceHelper.loadSingle(pkId, "soefam_filpermanage");
    }

    /**
     * The style of the label that shows the filing status: its text.
     */
    public Map<String, Object> getLabelStyle(String effStatus) {
        Map<String, Object> style = new HashMap<>(2);
        style.put("text", effStatus);
        return style;
    }
}
