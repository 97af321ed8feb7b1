/*
 * Before data binding, hands the view to OnBusHandInsService.initCardContent, which fills in the
 * card's content.
 */
package kd.sihc.soefam.formplugin.web.onbusabroadapply;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soefam.business.domain.onbusabroadapply.OnBusHandInsService;

public class OnBusHandInsCarPlugin  extends AbstractFormPlugin {

    /**
     * This single service instance is shared by every instance of the plugin.
     */
    private static final OnBusHandInsService ON_BUS_HAND_INS_SERVICE = new OnBusHandInsService();

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ON_BUS_HAND_INS_SERVICE.initCardContent(this.getView());
    }
}
