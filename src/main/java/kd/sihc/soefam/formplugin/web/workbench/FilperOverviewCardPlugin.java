/*
 * Drives a three-slot workbench card for filing persons, in the same pattern as the two-slot
 * distribution card but opening by tab instead of by person type. Before binding, the query
 * service supplies three counts. Each count is passed with its slot index and one shared list to
 * WorkBenchFormService, and the list then goes to colorDetail. Clicking a flexnum control checks a
 * permission and the slot's cached count, then opens the filing-person management menu form in a
 * new main tab with the matching tab active. All other clicks are forwarded to isRefresh, as are
 * permitted flexnum clicks.
 */
package kd.sihc.soefam.formplugin.web.workbench;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soefam.business.formservice.WorkBenchFormService;
import kd.sihc.soefam.business.queryservice.FilPersonQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.WorkBenchConstants;
import kd.sihc.soefam.common.utils.PermissionUtils;

public class FilperOverviewCardPlugin extends AbstractFormPlugin {
    /**
     * Obtained once at class load and shared by all instances of this plugin.
     */
    private static final FilPersonQueryService FIL_PERSON_QUERY_SERVICE = ServiceFactory.getService(FilPersonQueryService.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(WorkBenchConstants.CLICK_KEYS);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        // Remains empty for a non-Control source, which skips the flexnum branch and hands
        // isRefresh an empty key.
        String field = "";
        Object source = e.getSource();

        if (source instanceof Control) {
            Control ct = (Control) source;
            field = ct.getKey();
        }
        if (field.startsWith("flexnum")) {
            // For example flexnum2 yields "2", so the count is read from label_num2 and the form
            // opens on tab_cancelfiling.
            String cardIndex = field.substring("flexnum".length());
            String countCache = getView().getPageCache().get("label_num" + cardIndex);
            boolean hasPerm = PermissionUtils.checkPermission("soefam_filpermanage", "47150e89000000ac");
            // A missing permission stops the handler before the count check and before isRefresh.
            if (!hasPerm) {
                getView().showErrorNotification(ResManager.loadKDString("无“备案人员管理”的“查询”权限，请联系管理员。", "FilPersonManageInfoPlugin_1",
                        "sihc-soefam-formplugin", new Object[0]));
                return;
            }
            // Only an exact "0" in the cache blocks opening; a null entry still opens the form.
            if (!"0".equals(countCache)) {
                this.openForm(cardIndex);
            }
        }
        WorkBenchFormService.isRefresh(field, getView());
    }

    private void openForm(String cardIndex) {
        FormShowParameter param = null;
        // Indexes map to tab keys: "0" to tab_unregistered, "1" to tab_recorded, "2" to
        // tab_cancelfiling; other indexes leave param null.
        if ("0".equals(cardIndex)) {
            param = getFormShowParameter("soefam_filpermanagemenu", "tab_unregistered");
        } else if ("1".equals(cardIndex)) {
            param = getFormShowParameter("soefam_filpermanagemenu", "tab_recorded");
        } else if ("2".equals(cardIndex)) {
            param = getFormShowParameter("soefam_filpermanagemenu", "tab_cancelfiling");
        }
        this.getView().showForm(param);
    }

    /**
     * Unlike the distribution card, the filter here is the tab key itself, sent as activeTabMenu,
     * and no recpersontype is set.
     */
    private FormShowParameter getFormShowParameter(String formId, Object filter) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParam("activeTabMenu", filter);
        return formShowParameter;
    }

    @Override
    public void beforeBindData(EventObject args) {
        super.beforeBindData(args);

        List<Integer> list = new ArrayList<>();
        // Slot order is fixed: indexes 0, 1 and 2 match the flexnum suffixes that openForm maps to
        // tabs, and all three calls share one list before colorDetail.
        int noFilCount = FIL_PERSON_QUERY_SERVICE.getFilManNoFilCount("soefam_filpermanage");
        WorkBenchFormService.getNumByFilingStatusCount(0, noFilCount, list, "soefam_filpermanage", this.getView());
        int larFilCount = FIL_PERSON_QUERY_SERVICE.getFilManLarFilCount("soefam_filpermanage");
        WorkBenchFormService.getNumByFilingStatusCount(1, larFilCount, list, "soefam_filpermanage", this.getView());
        int terFilCount = FIL_PERSON_QUERY_SERVICE.getFilManLarTerFilCount("soefam_filpermanage");
        WorkBenchFormService.getNumByFilingStatusCount(2, terFilCount, list, "soefam_filpermanage", this.getView());
        WorkBenchFormService.colorDetail(list, this.getView());
    }


}
