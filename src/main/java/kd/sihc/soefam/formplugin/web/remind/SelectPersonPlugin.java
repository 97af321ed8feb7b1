/*
 * Lets the user review and remove selected persons on a form whose data is loaded and changed by
 * SelectPersonFormService. beforeBindData fills the view from the service. The delete button
 * removes persons through the service and refreshes. The label opens a modal listing all selected
 * persons, passing the current ids and the operation type. When that modal closes with a non-empty
 * string under action "viewallpersonpage", the view is updated from those ids and refreshed.
 */
package kd.sihc.soefam.formplugin.web.remind;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sihc.soefam.business.formservice.SelectPersonFormService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

public class SelectPersonPlugin extends HRDynamicFormBasePlugin {

    private static final SelectPersonFormService SELECT_PERSON_FORM_SERVICE =
            ServiceFactory.getService(SelectPersonFormService.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        Label label = this.getControl("labelap");
        // Both the label and the delete button report to click(), which tells them apart by
        // control key.
        label.addClickListener(this);
        Button btnDelete = this.getControl("deleteap");
        btnDelete.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        SELECT_PERSON_FORM_SERVICE.initFilPerInfo(this.getView());

    }

    @Override
    public void click(EventObject eventObject) {
        super.click(eventObject);

        Control control = (Control) eventObject.getSource();
        switch (control.getKey()) {
            case "labelap":
                showViewSelectedFilPerPage();
                break;
            case "deleteap":
                SELECT_PERSON_FORM_SERVICE.deleteFilPers(this.getView());
                // Refresh runs after the deletion so the view shows the reduced selection.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        Object returnData = closedCallBackEvent.getReturnData();

        // An empty return, such as closing the modal with nothing sent back, changes nothing and
        // skips the refresh.
        if (HRObjectUtils.isEmpty(returnData)) {
            return;
        }

        if (HRStringUtils.equals(closedCallBackEvent.getActionId(), "viewallpersonpage")) {
            // Only this action id is known to return the selected ids as one string, so the cast
            // is limited to it.
            String filPerIdStr = (String) returnData;
            SELECT_PERSON_FORM_SERVICE.updateFilPerInfo(this.getView(), filPerIdStr);
        }

        // Any other callback that returns non-empty data still triggers a refresh.
        this.getView().invokeOperation("refresh");
    }

    private void showViewSelectedFilPerPage() {
        // The operation type this form was opened with is forwarded unchanged to the modal.
        String opType = this.getView().getFormShowParameter().getCustomParam("parameteroptype");

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soefam_viewallperson");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The modal receives the current selection as the same id-list string the service builds
        // for this view.
        formShowParameter.setCustomParam("id",
                SELECT_PERSON_FORM_SERVICE.getSelectedCertIdListStr(this.getView()));
        formShowParameter.setCustomParam("parameteroptype", opType);
        CloseCallBack closeCallBack = new CloseCallBack(this, "viewallpersonpage");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }
}
