/*
 * Restricts the manageorg base-data picker on a form to the management departments the current
 * user may use. registerListener makes the form itself the picker's before-select listener.
 * beforeF7Select then writes structure-project parameters and a serialized adminorg filter into
 * the picker's custom parameters, and adds an id filter to its list, both built from one service
 * result.
 */
package kd.sihc.soefam.formplugin.web.manageorg;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sihc.soefam.business.application.service.manageorg.ManageOrgApplicationService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.manageorg.ManageOrgConstants;

/**
 * @desc : 管理部门F7选择时，按当前用户可用的管理部门过滤
 **/
public class ManageOrgFilterFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final ManageOrgApplicationService MANAGE_ORG_APPLICATION_SERVICE = ServiceFactory.getService(
        ManageOrgApplicationService.class);


    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Without this registration beforeF7Select never fires for the manageorg field.
        BasedataEdit control = this.getControl("manageorg");
        control.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // The cast runs for every property that reaches this listener, before the field name is
        // checked.
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if ("manageorg".equals(name)) {
            Map<String, Object> customParams = beforeF7SelectEvent.getFormShowParameter().getCustomParams();
            customParams.put("struct_project_is_to_all_areas","true");

            // A one-element list holding ManageOrgConstants.ID_MANAGEORG is serialized to JSON for
            // struct_project_ids.
            List<Long> ids = Collections.singletonList(ManageOrgConstants.ID_MANAGEORG);
            customParams.put("struct_project_ids", SerializationUtils.toJsonString(ids));
            String entityId = this.getView().getEntityId();
            String queType;
            String entityNum;

            // Only the query type differs between the branches: soefam_addfilper asks with "1" and
            // any other form with "0", and both pass soefam_filperlist.
            if ("soefam_addfilper".equals(entityId)) {
                queType = "1";
                entityNum = "soefam_filperlist";
            } else {
                queType = "0";
                entityNum = "soefam_filperlist";
            }
            List<Long> manageOrgInfo = MANAGE_ORG_APPLICATION_SERVICE.getUsableManageOrgInfo(queType, entityNum);
            // The same id list feeds two filters: one on adminorg.id, passed as a serialized
            // string, and one on id, applied directly to the picker list.
            QFilter qFilter = new QFilter("adminorg.id", "in", manageOrgInfo);
            customParams.put("bizQFilterKey", qFilter.toSerializedString());

            QFilter manFilter = new QFilter("id", "in", manageOrgInfo);
            param.getListFilterParameter().getQFilters().add(manFilter);
        }
    }

}
