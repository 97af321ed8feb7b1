/*
 * Drives a mobile feedback page that other application forms open after an action. Before binding,
 * the custom params "pageType" and "prompt" decide which status image and which button are
 * visible, and set the prompt label's text. The add button opens a floating mobile bill whose form
 * number comes from the "pageNumber" custom param. When a child view closes with the action id
 * "childViewClose", this page closes too.
 */
package kd.sihc.soefam.formplugin.mobile.common;

import java.util.EventObject;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.sihc.soefam.business.formservice.ForApplyFormService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * <p>
 *    申请的提交反馈页面
 * </p>
 */
public class ApplyFeedbackMobPlugin extends AbstractMobFormPlugin {
    /**
     * Looked up once when the class loads and shared by every instance; only the add-button path
     * uses it.
     */
    private static final ForApplyFormService FOR_APPLY_FORM_SERVICE = ServiceFactory.getService(ForApplyFormService.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Registration is what lets click receive these keys; click acts only on "btn_add".
        addClickListeners("btn_add", "btn_view");
    }


    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // Any value other than "1" or "2", including a missing param, falls to the last branch:
        // only the fail image is shown and both buttons are hidden.
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        // 按页面类型切换图标与按钮的可见性
        if ("1".equals(pageType)) {
            this.getView().setVisible(Boolean.TRUE, "delimage", "btn_add");
            this.getView().setVisible(Boolean.FALSE, "successimage", "failimage", "btn_view");
        } else if ("2".equals(pageType)) {
            this.getView().setVisible(Boolean.TRUE, "successimage", "btn_view");
            this.getView().setVisible(Boolean.FALSE, "delimage", "failimage", "btn_add");
        } else {
            this.getView().setVisible(Boolean.TRUE, "failimage");
            this.getView().setVisible(Boolean.FALSE, "delimage", "successimage", "btn_add", "btn_view");
        }
        String prompt = (String) this.getView().getFormShowParameter().getCustomParam("prompt");
        Label promptLabel = this.getView().getControl("prompt");
        promptLabel.setText(prompt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btn_add".equals(key)) {
            String pageNumber = (String) this.getView().getFormShowParameter().getCustomParam("pageNumber");
            // A null pk asks the service for a new bill rather than an existing one.
            MobileBillShowParameter showParameter = FOR_APPLY_FORM_SERVICE.getMobileShowParameter(pageNumber, null, ShowType.Floating, this);
            this.getView().showForm(showParameter);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Any other action id is ignored and the page stays open.
        if ("childViewClose".equals(actionId)) {
            this.getView().close();
        }
    }
}
