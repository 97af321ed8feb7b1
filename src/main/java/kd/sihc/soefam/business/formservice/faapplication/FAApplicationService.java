package kd.sihc.soefam.business.formservice.faapplication;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Form logic shared by the foreign-affairs application forms.
 */
public class FAApplicationService {

    /**
     * The bill form of the application, chosen by its form type, opened on it.
     */
    public static BillShowParameter getBillShowParameter(Long faId) {
        DynamicObject application = BusinessDataServiceHelper.loadSingle(faId, "soefam_faapplication");
        String applyFormType = application == null ? null : application.getString("applyformtype");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("A".equals(applyFormType) ? "soefam_notgacapply"
                : "C".equals(applyFormType) ? "soefam_onbusabroad" : "soefam_proutbapply");
        parameter.setPkId(faId);
        return parameter;
    }
}
