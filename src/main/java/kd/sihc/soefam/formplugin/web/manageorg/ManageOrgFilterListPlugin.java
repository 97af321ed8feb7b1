/*
 * Limits management-department filtering on list pages to the departments the current user
 * manages. Three filter-container hooks act on manageorg columns. filterColumnSetFilter adds an id
 * filter when a column filter is applied, filterContainerInit switches an empty common filter
 * column to single select, and filterContainerBeforeF7Select fills the picker's custom parameters
 * and query filter. Both filtering hooks get their id list from getManOrgIds, which queries the
 * service on each call, keyed by the list's bill form.
 */
package kd.sihc.soefam.formplugin.web.manageorg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.sihc.soefam.business.application.service.manageorg.ManageOrgApplicationService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.manageorg.ManageOrgConstants;

public class ManageOrgFilterListPlugin extends AbstractListPlugin {
    private static final Log logger= LogFactory.getLog(ManageOrgFilterListPlugin.class);
    private static final ManageOrgApplicationService MANAGE_ORG_APPLICATION_SERVICE = ServiceFactory.getService(
        ManageOrgApplicationService.class);

    /**
     * 过滤列设置过滤条件事件，管理部门只保留有权限的部门
     *
     * @param args 设置过滤事件参数
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        FilterColumn source = (FilterColumn) args.getSource();
        String fieldName = source.getFieldName();

        // Both the plain manageorg name column and the fbasedataid name column are handled; other
        // columns pass through unchanged.
        if ("manageorg.name".equals(fieldName) || "manageorg.fbasedataid.name".equals(fieldName)) {
            List<QFilter> qFilters = args.getQFilters();
            List<Long> manageOrgInfo = this.getManOrgIds();
            QFilter admOrg = new QFilter("id", "in", manageOrgInfo);
            qFilters.add(admOrg);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filter : commonFilterColumns) {
            String fieldName = filter.getFieldName();
            if (!"manageorg.name".equals(fieldName) && !"manageorg.fbasedataid.name".equals(fieldName)) {
                continue;
            }
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filter;
            List<ComboItem> comboItems = commonFilterColumn.getComboItems();
            // When a manageorg common filter column has no combo items, multi-select is turned off
            // for it.
            if (comboItems.size() == 0) {
                commonFilterColumn.setMulti(false);
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        logger.info("ManageOrgFilter.filterContainerBeforeF7Select.fieldName:{}",fieldName);
        // This is a prefix test, unlike the exact names in the other two hooks, so any field whose
        // name starts with manageorg gets the restricted picker.
        if (fieldName.startsWith("manageorg")) {
            Map<String, Object> customParams = args.getCustomParams();
            customParams.put("struct_project_is_to_all_areas", "true");
            List<Long> ids = Collections.singletonList(ManageOrgConstants.ID_MANAGEORG);
            customParams.put("struct_project_ids", SerializationUtils.toJsonString(ids));
            //标识父属性为manageorg
            customParams.put("custom_parent_f7_prop", "manageorg");
            List<Long> manageOrgIds = this.getManOrgIds();
            logger.info("ManageOrgFilter.filterContainerBeforeF7Select.manageOrgIds:{}",manageOrgIds);
            // The ids go both into a serialized adminorg.id filter under bizQFilterKey and into an
            // id filter added to the picker query.
            QFilter qFilter = new QFilter("adminorg.id", "in", manageOrgIds);
            customParams.put("bizQFilterKey", qFilter.toSerializedString());
            QFilter manQFilter = new QFilter("id", "in", manageOrgIds);
            args.addCustomQFilter(manQFilter);
        }
    }

    /**
     * Maps the list's bill form id to the entity number the service checks permissions against;
     * queType is "2" in every branch. For example, a soefam_filpermannofil list falls into the
     * five-name group and queries with soefam_filpermanage, while an unlisted form id falls back
     * to soefam_certificate.
     */
    private List<Long> getManOrgIds() {
        // The cast assumes the plugin is attached to a list view.
        String entityId = ((ListView) this.getView()).getBillFormId();
        List<String> stringColl = new ArrayList<>(5);
        stringColl.add("soefam_filpermannolimit");
        stringColl.add("soefam_filpermannofil");
        stringColl.add("soefam_filpermanlarfil");
        stringColl.add("soefam_filpermanpenterfil");
        stringColl.add("soefam_filpermanlarterfil");
        String queType, entityNum;
        if ("soefam_filperlist".equals(entityId)) {
            queType = "2";
            entityNum = "soefam_filperlist";
        } else if ("soefam_filingperpenter".equals(entityId)) {
            queType = "2";
            entityNum = "soefam_filingperpenter";
        } else if (stringColl.contains(entityId)) {
            queType = "2";
            entityNum = "soefam_filpermanage";
        } else {
            queType = "2";
            entityNum = "soefam_certificate";
        }
        // 查询用户所管理的部门列表（权限过滤）
        return MANAGE_ORG_APPLICATION_SERVICE.getManageOrgInfo(queType, entityNum);
    }
}
