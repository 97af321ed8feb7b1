/*
 * View form for a not-stored registration: after the base class copies ids and remark, this form
 * also copies the regreason custom parameter into the data entity.
 */
package kd.sihc.soefam.formplugin.web.certificate;

import java.util.EventObject;

/**
 *
 * @description 未入库证照 view
 */
public class CertificateNotInRegViewPlugin extends CertificateRegViewBasePlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String reason = this.getView().getFormShowParameter().getCustomParam("regreason");
        this.getModel().getDataEntity().set("regreason", reason);
    }
}
