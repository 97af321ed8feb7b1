/*
 * Checks that showing history versions on a material template bill reloads the model from the
 * store, dropping unsaved edits.
 */
package kd.sihc.soefam.formplugin.web.famaterialtpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

class FAMaterialTplPluginTest {

    @Test
    void showingHistoryVersionsRefreshesThePageFromStoredData() {
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("soefam_famaterialtpl");
        template.set("name", "护照复印件");
        SaveServiceHelper.save(new DynamicObject[]{template});

        FormView view = Host.openBill("soefam_famaterialtpl", template.getPkValue());
        // The name is changed in the model without saving, so only a reload brings back the stored
        // value.
        view.getModel().setValue("name", "未保存的名称");
        view.invokeOperation("showhisversion");

        assertEquals("护照复印件", view.getModel().getValue("name"));
    }
}
