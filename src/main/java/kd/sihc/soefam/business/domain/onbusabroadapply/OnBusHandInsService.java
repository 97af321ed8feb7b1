package kd.sihc.soefam.business.domain.onbusabroadapply;

import java.util.Collections;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.metadata.form.container.FlexPanelAp;

/**
 * Cards built at run time into a container of a form: one flex panel a record, each showing a form.
 */
public class OnBusHandInsService {

    /**
     * Adds a panel for the record to the container: its key is the container's key and the record id.
     */
    public void buildContainer(String containerKey, IFormView view, String id, FlexPanelAp flexPanelAp) {
        flexPanelAp.setKey(containerKey + "_" + id);
        view.updateControlMetadata(flexPanelAp.getKey(), Collections.singletonMap("parent", containerKey));
    }

    /**
     * Shows the form in the panel, with the parameters.
     */
    public void showOnBusHandInsForm(String formId, IFormView view, FlexPanelAp flexPanelAp, Map<String, Object> paramMap) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(flexPanelAp.getKey());
        parameter.getCustomParams().putAll(paramMap);
        view.showForm(parameter);
    }
}
