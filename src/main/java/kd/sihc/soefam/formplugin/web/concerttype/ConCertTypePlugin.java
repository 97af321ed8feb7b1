/*
 * Whenever the credentialstype field changes, copies the chosen credential type's number and name
 * into this form's own number and name fields and logs the name.
 */
package kd.sihc.soefam.formplugin.web.concerttype;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ConCertTypePlugin extends AbstractFormPlugin {

    private static Log LOG = LogFactory.getLog(ConCertTypePlugin.class);

    private static final String KEY_CREDENTIALSTYPE = "credentialstype";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if(KEY_CREDENTIALSTYPE.equals(propertyName)) {
            DynamicObject creTypeDyn = this.getView().getModel().
                    getDataEntity().getDynamicObject(KEY_CREDENTIALSTYPE);
            // Clearing the credential type leaves number and name as they were, because nothing is
            // written when the referenced object is null.
            if(creTypeDyn != null){
                this.getView().getModel().setValue("number",creTypeDyn.getString("number"));
                this.getView().getModel().setValue("name", creTypeDyn.getString("name"));
                LOG.info("ConCert.propertyChanged.NAME:{}", creTypeDyn.getString("name"));
            }
        }
    }

}
