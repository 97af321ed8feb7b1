package kd.sihc.soefam.business.formservice;

import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * Form logic of the message reminders on certificates.
 */
public class MesReminderFormService {

    /** The reminder form. */
    public static final String MES_REMINDER = "soefam_mesreminder";

    /**
     * The reminder form of the operation type (parameteroptype) on the certificates of the ids (id), opened modal;
     * its closing comes back to the close callback.
     */
    public FormShowParameter getMesRemFormShowPara(CloseCallBack closeCallBack, String opType, List<Long> ids) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(MES_REMINDER);
        parameter.setCustomParam("parameteroptype", opType);
        parameter.setCustomParam("id", ids);
        parameter.setCloseCallBack(closeCallBack);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
