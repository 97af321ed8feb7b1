/*
 * Lists the selected persons in a modal and lets the user delete some, all through
 * SelectPersonFormService. afterCreateNewData fills the list from the service, and the delete
 * control removes persons from the view. Before the form closes, it sends the remaining ids back
 * to its parent as one string, so the parent's close callback sees the deletions.
 */
package kd.sihc.soefam.formplugin.web.remind;

import java.util.EventObject;

import kd.bos.form.control.Button;
import kd.bos.form.control.Vector;
import kd.bos.form.events.BeforeClosedEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sihc.soefam.business.formservice.SelectPersonFormService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

public class ViewAllPersonPlugin extends HRDynamicFormBasePlugin {

    private static final SelectPersonFormService SELECT_PERSON_FORM_SERVICE =
            ServiceFactory.getService(SelectPersonFormService.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        Vector vector = this.getControl("deleteap");
        vector.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        SELECT_PERSON_FORM_SERVICE.initFilPerInfo(this.getView());
    }

    @Override
    public void click(EventObject eventObject) {
        super.click(eventObject);

        // Only the "deleteap" control is registered, so its source is expected to be that control.
        Button button = (Button) eventObject.getSource();
        if (HRStringUtils.equals(button.getKey(), "deleteap")) {
            SELECT_PERSON_FORM_SERVICE.deleteFilPers(this.getView());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        // This runs on every close, so the parent always gets the current id string, including
        // after deletions.
        this.getView().returnDataToParent(SELECT_PERSON_FORM_SERVICE.getSelectedCertIdListStr(this.getView()));
    }
}
