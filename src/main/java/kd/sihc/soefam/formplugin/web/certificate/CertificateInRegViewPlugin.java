/*
 * Before binding, parses the regdate custom parameter of the show parameter into the data entity's
 * regdate field; a parse failure is rethrown as an unchecked RuntimeException.
 */
package kd.sihc.soefam.formplugin.web.certificate;

import java.text.ParseException;
import java.util.EventObject;

import kd.hr.hbp.common.util.HRDateTimeUtils;

public class CertificateInRegViewPlugin extends CertificateRegViewBasePlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String regDate = this.getView().getFormShowParameter().getCustomParam("regdate");
        try {
            this.getModel().getDataEntity().set("regdate", HRDateTimeUtils.parseDate(regDate));
        } catch (ParseException ex) {
            throw new RuntimeException(ex);
        }
    }
}
