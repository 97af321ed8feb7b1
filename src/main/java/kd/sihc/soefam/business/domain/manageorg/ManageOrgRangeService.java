/*
 * Fills and checks the foreign-affairs management range form. setCadreInfo reads the chosen
 * management org and looks up its cadre management record through the shared ManageOrgService. It
 * then copies that record's name and org rows into the cadre group fields.
 * checkRequiredAndGroupName runs before save. It cancels the click with a tip when the org is
 * empty, or when a group name is blank or repeated across both group entries.
 */
package kd.sihc.soefam.business.domain.manageorg;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.sihc.soebs.business.domain.manageorg.ManageOrgService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * Rules of the foreign-affairs management range form: its cadre groups and the checks before it is saved.
 */
public class ManageOrgRangeService {

    /**
     * Each row's name field is the entry key with "entry" replaced by "name", for example
     * cadregroupentry gives cadregroupname.
     */
    private static final String[] GROUP_ENTRIES = {"cadregroupentry", "specialgroupentry"};

    public static ManageOrgRangeService init() {
        return ServiceFactory.getService(ManageOrgRangeService.class);
    }

    /**
     * 按干部管理组织带出干部组合：当前干部组合取干部管理组织的名称，其管理的组织成为组合的组织范围
     */
    public void setCadreInfo(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject manageOrg = model.getDataEntity().getDynamicObject("manageorg");
        // An empty field, or an org the service does not return, leaves the form unchanged.
        DynamicObject cadreManageOrg = manageOrg == null ? null
            : ServiceFactory.getService(ManageOrgService.class).getManageOrgById(manageOrg.getLong("id"));
        if (cadreManageOrg == null) {
            return;
        }
        model.setValue("cadregroupnameview", new OrmLocaleValue(cadreManageOrg.getString("name")));
        for (DynamicObject org : cadreManageOrg.getDynamicObjectCollection("orgentry")) {
            // Rows go after any existing rows of the entry; existing rows are kept.
            int row = model.insertEntryRow("cadreorgentry", model.getEntryRowCount("cadreorgentry"));
            model.setValue("cadreadmorg", org.getDynamicObject("org"), row);
            model.setValue("cadreincludesub", org.getBoolean("includesub"), row);
        }
    }

    /**
     * 保存前校验：管理组织必录，每个组合须有组合配置名称且名称不重复；不通过则提示并取消
     */
    public void checkRequiredAndGroupName(IFormView view, BeforeItemClickEvent evt) {
        IDataModel model = view.getModel();
        String message = null;
        if (model.getValue("manageorg") == null) {
            message = ResManager.loadKDString("请填写“管理组织”。", "ManageOrgRangeService_0", "sihc-soefam-business");
        }
        // Trimmed names are collected across both entries, so a name used in a cadre group and
        // again in a special group counts as a duplicate.
        Set<String> names = new HashSet<>();
        for (String entry : GROUP_ENTRIES) {
            for (DynamicObject group : model.getEntryEntity(entry)) {
                // Only the first problem is reported; once a message is set, every remaining row
                // of both entries is skipped.
                if (message != null) {
                    break;
                }
                Object value = group.get(entry.replace("entry", "name"));
                String name = value == null || value.toString() == null ? "" : value.toString().trim();
                if (name.isEmpty()) {
                    message = ResManager.loadKDString("请填写“组合配置名称”。", "ManageOrgRangeService_1", "sihc-soefam-business");
                } else if (!names.add(name)) {
                    message = ResManager.loadKDString("组合配置名称“%s”重复，请修改。", "ManageOrgRangeService_2",
                        "sihc-soefam-business", name);
                }
            }
        }
        if (message != null) {
            view.showTipNotification(message);
            evt.setCancel(true);
        }
    }
}
