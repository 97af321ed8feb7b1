/*
 * Shows an application's card through OnBusHandInsService.showOnBusInsCarForm, using the
 * "showType" and "faid" custom parameters. Two buttons let the user fold and unfold the
 * certificate section.
 */
package kd.sihc.soefam.formplugin.web.onbusabroadapply;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soefam.business.domain.onbusabroadapply.OnBusHandInsService;

public class OnBusHandInsPlugin extends AbstractFormPlugin {

    private static final OnBusHandInsService ON_BUS_HAND_INS_SERVICE = new OnBusHandInsService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("certdown", "certup");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // "certup" and "certdown" swap visibility. certup hides flex_certinfo and itself and shows
        // certdown, and certdown does the reverse, so only one of the two buttons shows at a time.
        switch (key) {
            case "certup":
                this.getView().setVisible(Boolean.TRUE, "certdown");
                this.getView().setVisible(Boolean.FALSE, "flex_certinfo", "certup");
                break;
            case "certdown":
                this.getView().setVisible(Boolean.TRUE, "certup", "flex_certinfo");
                this.getView().setVisible(Boolean.FALSE, "certdown");
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object showType = this.getView().getFormShowParameter().getCustomParam("showType");
        Object pkId = this.getView().getFormShowParameter().getCustomParam("faid");
        // panel_content is hidden before the service runs; both parameters are passed on as read,
        // even when null.
        this.getView().setVisible(Boolean.FALSE, "panel_content");
        ON_BUS_HAND_INS_SERVICE.showOnBusInsCarForm(showType, pkId, this.getView());
    }
}
