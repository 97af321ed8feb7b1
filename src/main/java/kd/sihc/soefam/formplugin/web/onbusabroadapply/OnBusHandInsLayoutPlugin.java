/*
 * Shows the detail view of one application: before binding, it reads the "id" custom parameter,
 * turns it into a long and passes it with the view to OnBusHandInsService.showOnBusInsSightForm.
 */
package kd.sihc.soefam.formplugin.web.onbusabroadapply;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.Assert;
import kd.sihc.soefam.business.domain.onbusabroadapply.OnBusHandInsService;

public class OnBusHandInsLayoutPlugin extends AbstractFormPlugin {

    private static final OnBusHandInsService ON_BUS_HAND_INS_SERVICE = new OnBusHandInsService();

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object pkId = this.getView().getFormShowParameter().getCustomParams().get("id");
        // A missing "id" fails here with the message "pkIds"; a value whose text is not a whole
        // number fails in Long.parseLong instead.
        Assert.notNull(pkId, "pkIds");
        ON_BUS_HAND_INS_SERVICE.showOnBusInsSightForm(Long.parseLong(pkId.toString()), this.getView());
    }
}
