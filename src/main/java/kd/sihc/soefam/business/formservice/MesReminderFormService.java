package kd.sihc.soefam.business.formservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.sihc.soebs.business.formservice.MsgTemplateFormService;
import kd.sihc.soefam.common.constants.certificate.CertOperateKeyConstants;
import kd.sihc.soefam.common.constants.certificate.MesReminderConstants;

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
        // The form reads the operation type and the certificate ids back by these two custom param
        // keys, so they must match what the reminder form reads.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(MES_REMINDER);
        parameter.setCustomParam("parameteroptype", opType);
        parameter.setCustomParam("id", ids);
        parameter.setCloseCallBack(closeCallBack);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /**
     * The use scene (its preset id) whose message templates serve each reminder operation.
     */
    public static final Map<String, Long> STATUS_NUMBER_MAPPING = new HashMap<>(8);

    static {
        // Each reminder operation key maps to its preset scene id. A capacity of 8 keeps these
        // five entries under the 0.75 load threshold of 6, so the map never resizes.
        STATUS_NUMBER_MAPPING.put(CertOperateKeyConstants.INSTOREREMIN, 1001L);
        STATUS_NUMBER_MAPPING.put(CertOperateKeyConstants.RECREMAIN, 1002L);
        STATUS_NUMBER_MAPPING.put(CertOperateKeyConstants.RETURNREMAIN, 1003L);
        STATUS_NUMBER_MAPPING.put(CertOperateKeyConstants.REPREMAIN, 1004L);
        STATUS_NUMBER_MAPPING.put(CertOperateKeyConstants.OUTREMAIN, 1005L);
    }

    /**
     * The form shown in a container of the view, for the operation type on the certificates of the ids; its page id is
     * the view's joined with the current user's id, by which the view finds it again.
     */
    public FormShowParameter getFormShowParameter(IFormView view, String opType, String formId, String targetKey,
                                                  CloseCallBack closeCallBack, List<Long> certIds) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Joining the view's page id with the user id makes the same view and user always give the
        // same page id, so the form can be found again.
        parameter.setPageId(view.getPageId() + RequestContext.get().getCurrUserId());
        parameter.setCustomParam("parameteroptype", opType);
        parameter.setCustomParam("id", certIds);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(targetKey);
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }

    /**
     * Empties the reminder's subject, bodies and channels, hides the channels' tabs and drops the variable labels.
     */
    public void cleanMessageInfo(IFormView view) {
        // The email body lives in a rich-text control, not the model, so it is cleared through the
        // control on the next line.
        view.getModel().setValue(MesReminderConstants.EMAIL_THEME, null);
        view.<RichTextEditor>getControl(MesReminderConstants.EMAIL_TEMPLATE).setText(null);
        view.getModel().setValue(MesReminderConstants.SMS_TEMPLATE, null);
        view.getModel().setValue(MesReminderConstants.SYS_TEMPLATE, null);
        view.getModel().setValue("email", Boolean.FALSE);
        view.getModel().setValue("sms", Boolean.FALSE);
        view.getModel().setValue("sys", Boolean.FALSE);
        // The channel flags are cleared first, then their tabs are hidden so no tab shows for an
        // unchecked channel.
        view.setVisible(false, "ematabpage", "smstabpage", "systabpage");
        // Passing null drops every variable label, since no template is left.
        MsgTemplateFormService.updateMsgTempVariablesLabel(view, null);
    }
}
