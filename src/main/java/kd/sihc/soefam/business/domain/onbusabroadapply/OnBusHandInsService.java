package kd.sihc.soefam.business.domain.onbusabroadapply;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Cards built at run time into a container of a form: one flex panel a record, each showing a form. Among them
 * the handling cards of a public business abroad application: for each certificate handling region (lending the
 * certificates out, "1", and their return, "2") a card lists the region's registrations of the application, one
 * small card a registration.
 */
public class OnBusHandInsService {

    /**
     * Adds a panel for the record to the container: its key is the container's key and the record id.
     */
    public void buildContainer(String containerKey, IFormView view, String id, FlexPanelAp flexPanelAp) {
        // For example, container "flex_cards" and id "42" give the panel key "flex_cards_42". Ids
        // must differ within the view, or the panels share a key.
        flexPanelAp.setKey(containerKey + "_" + id);
        // This must run before showOnBusHandInsForm, which targets the panel key set here.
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
        // paramMap must not be null, because putAll would throw.
        parameter.getCustomParams().putAll(paramMap);
        view.showForm(parameter);
    }

    /**
     * The card of one region, and the small card of one registration.
     */
    public static final String HAND_INS_CARD = "soefam_onbushandins";

    public static final String HAND_INS_CAR = "soefam_onbushandinscar";

    /**
     * REGIONS, REGION_ENTITIES and REGION_TITLES are read by the same index: index 0 is region "1"
     * (lending), index 1 is region "2" (return).
     */
    private static final String[] REGIONS = {"1", "2"};

    /**
     * The registrations of each region, by the application (faid) they serve.
     */
    private static final String[] REGION_ENTITIES = {"soefam_certlentoutreg", "soefam_certreturnreg"};

    private static final String[] REGION_TITLES = {
        ResManager.loadKDString("证件借出", "OnBusHandInsService_0", "sihc-soefam-business"),
        ResManager.loadKDString("证件归还", "OnBusHandInsService_1", "sihc-soefam-business")};

    /**
     * The text of a registration's state: pending, done, terminated.
     */
    private static final String[] STATE_NAMES = {
        ResManager.loadKDString("待处理", "OnBusHandInsService_2", "sihc-soefam-business"),
        ResManager.loadKDString("已完成", "OnBusHandInsService_3", "sihc-soefam-business"),
        ResManager.loadKDString("已终止", "OnBusHandInsService_4", "sihc-soefam-business")};

    /**
     * The layout embeds one card a handling region of the application, in the region's panel.
     */
    public void showOnBusInsSightForm(Long faId, IFormView view) {
        for (String region : REGIONS) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(HAND_INS_CARD);
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            // The target panels are "flex_region1" and "flex_region2", and the layout must hold
            // both.
            showParameter.getOpenStyle().setTargetKey("flex_region" + region);
            showParameter.setCustomParam("showType", region);
            // faid travels as text, and showOnBusInsCarForm turns it back into a long.
            showParameter.setCustomParam("faid", String.valueOf(faId));
            view.showForm(showParameter);
        }
    }

    /**
     * The card titles its region and embeds a small card a registration of the region for the application; its
     * content shows when there is any.
     */
    public void showOnBusInsCarForm(Object showType, Object faId, IFormView view) {
        // Only "2" selects the return region. Any other value, null included, falls to lending.
        int region = "2".equals(String.valueOf(showType)) ? 1 : 0;
        view.<Label>getControl("lab_title").setText(REGION_TITLES[region]);
        DynamicObject[] registrations = BusinessDataServiceHelper.load(REGION_ENTITIES[region], "id,certificate,registerstate",
                new QFilter[]{new QFilter("faid", "=", DynamicObject.toLong(faId))});
        for (DynamicObject registration : registrations) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(HAND_INS_CAR);
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("flex_certinfo");
            showParameter.setCustomParam("personname", registration.getString("certificate.filperson.person.name"));
            showParameter.setCustomParam("certname", registration.getString("certificate.concerttype.name"));
            String state = registration.getString("registerstate");
            // An empty state reads as pending. A state other than "0", "1" or "2" makes parseInt
            // or the array index throw.
            showParameter.setCustomParam("statename", state == null || state.isEmpty() ? STATE_NAMES[0]
                    : STATE_NAMES[Integer.parseInt(state)]);
            view.showForm(showParameter);
        }
        // With no registrations the content panel stays as the layout left it.
        if (registrations.length > 0) {
            view.setVisible(Boolean.TRUE, "panel_content");
        }
    }

    /**
     * The small card shows the registration's person, certificate type and state that it was opened with.
     */
    public void initCardContent(IFormView view) {
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        for (String key : new String[]{"personname", "certname", "statename"}) {
            // A missing parameter leaves the label empty.
            view.<Label>getControl(key).setText(params.get(key) == null ? "" : params.get(key).toString());
        }
    }
}
