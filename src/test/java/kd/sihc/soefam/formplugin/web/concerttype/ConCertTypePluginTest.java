/*
 * Sets the credentialstype field on the soefam_concerttype form and checks that the chosen
 * credential type's number and name are copied into the form. Clearing the field afterwards leaves
 * the copied values as they were.
 */
package kd.sihc.soefam.formplugin.web.concerttype;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

class ConCertTypePluginTest {

    @Test
    void choosingACredentialTypeCopiesItsNumberAndNameAndClearingKeepsThem() {
        DynamicObject passport = BusinessDataServiceHelper.newDynamicObject("credentialstype");
        passport.set("number", "PT01");
        passport.set("name", "护照");
        SaveServiceHelper.save(new DynamicObject[]{passport});

        FormView view = Host.open("soefam_concerttype");
        Host.setValue(view, "credentialstype", passport.getPkValue());
        assertEquals("PT01", view.getModel().getValue("number"));
        assertEquals("护照", view.getModel().getValue("name"));

        // Setting the field to null leaves the copied number and name in place instead of clearing
        // them.
        Host.setValue(view, "credentialstype", null);
        assertEquals("PT01", view.getModel().getValue("number"));
        assertEquals("护照", view.getModel().getValue("name"));
    }
}
