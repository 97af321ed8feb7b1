// Stand-in for the base-service app's MsgTemplateFormService: the variable labels of a template form and its slide
// preview.
package kd.sihc.soebs.business.formservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.sihc.soebs.business.queryservice.TempManageQueryService;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soebs.common.constants.MsgTemplateConstants;

public class MsgTemplateFormService {

    private static final String[] CHANNELS = {"email", "sms", "sys"};

    /** The page gets the preview form as its slide form. */
    public static void setSlidePreviewForm(IFormView view) {
        Map<String, Object> param = new HashMap<>(3);
        param.put("dc", "top");
        param.put("formId", MsgTemplateConstants.PREVIEW_FORM);
        param.put("offset", 0);
        view.getService(IClientViewProxy.class).addAction("setSlideBillFormId", param);
    }

    /** The page slides the preview form in. */
    public static void showSlidePreviewForm(IFormView view) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("formId", MsgTemplateConstants.PREVIEW_FORM);
        param.put("show", "false");
        view.getService(IClientViewProxy.class).addAction("showSlideBill", param);
    }

    /**
     * Each channel's variable panel (emailvarflex, smsvarflex, sysvarflex) gets one label a variable of the use
     * scene, keyed label{channel}_{field name} and showing the variable's name; none without a use scene.
     */
    public static void updateMsgTempVariablesLabel(IFormView view, DynamicObject useScene) {
        DynamicObject[] variables = useScene == null ? new DynamicObject[0]
                : ServiceFactory.getService(TempManageQueryService.class).getTempVariables(useScene.getLong("id"));
        for (String channel : CHANNELS) {
            List<Map<String, Object>> items = new ArrayList<>(variables.length);
            for (DynamicObject variable : variables) {
                Map<String, Object> label = new HashMap<>(3);
                label.put("key", "label" + channel + "_" + variable.getString("fieldname"));
                label.put("type", "label");
                label.put("text", variable.getString("name"));
                items.add(label);
            }
            Map<String, Object> metadata = new HashMap<>(1);
            metadata.put("items", items);
            view.updateControlMetadata(channel + "varflex", metadata);
        }
    }
}
