/*
 * Backs a two-slot workbench card. Before binding, it asks the filing-person query service for two
 * counts and hands each, with its slot index and one shared list, to WorkBenchFormService; that
 * list then goes to colorDetail. Clicking a control whose key starts with flexnum first checks a
 * permission, then reads the slot's cached count. Unless that count is "0", it opens the
 * filing-person management menu form in a new main tab, with a person-type filter. Every click,
 * whatever its key, is also passed to WorkBenchFormService.isRefresh.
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

public class FilperDistriCardPlugin extends AbstractFormPlugin {
    /**
     * Looked up once when the class loads and shared by every instance of this plugin.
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
        // Stays empty when the event source is not a Control, so the flexnum branch is skipped and
        // isRefresh receives an empty key.
        String field = "";
        Object source = e.getSource();

        if (source instanceof Control) {
            Control ct = (Control) source;
            field = ct.getKey();
        }
        if (field.startsWith("flexnum")) {
            // Takes the slot index after the prefix: flexnum1 gives "1", which selects the cache
            // key label_num1 and the second filter in openForm.
            String cardIndex = field.substring("flexnum".length());
            String countCache = getView().getPageCache().get("label_num" + cardIndex);
            boolean hasPerm = PermissionUtils.checkPermission("soefam_filpermanage", "47150e89000000ac");
            // Without the permission the click ends here, so isRefresh is not reached for this
            // key.
            if (!hasPerm) {
                getView().showErrorNotification(ResManager.loadKDString("无“备案人员管理”的“查询”权限，请联系管理员。", "FilPersonManageInfoPlugin_1",
                        "sihc-soefam-formplugin", new Object[0]));
                return;
            }
            // A null cache entry is not equal to "0", so a slot with no cached count still opens
            // the form; only an exact "0" suppresses it.
            if (!"0".equals(countCache)) {
                this.openForm(cardIndex);
            }
        }
        WorkBenchFormService.isRefresh(field, getView());
    }

    private void openForm(String cardIndex) {
        FormShowParameter param = null;
        // Index "0" passes "1010" and index "1" passes "1020" as the person-type filter; any other
        // index leaves param null.
        if ("0".equals(cardIndex)) {
            param = getFormShowParameter("soefam_filpermanagemenu", "1010");
        } else if ("1".equals(cardIndex)) {
            param = getFormShowParameter("soefam_filpermanagemenu", "1020");
        }
        this.getView().showForm(param);
    }

    /**
     * Builds parameters for a new main-window tab that opens on tab_recorded and carries the
     * filter as the recpersontype custom parameter.
     */
    private FormShowParameter getFormShowParameter(String formId, Object filter) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParam("activeTabMenu", "tab_recorded");
        formShowParameter.setCustomParam("recpersontype", filter);
        return formShowParameter;
    }

    @Override
    public void beforeBindData(EventObject args) {
        super.beforeBindData(args);
        List<Integer> list = new ArrayList<>();
        // Slot 0 takes this count and slot 1 the next; both calls share one list, which
        // colorDetail receives after them.
        int leaderTypeCount = FIL_PERSON_QUERY_SERVICE.getLeaderTypeCount("soefam_filpermanage");
        WorkBenchFormService.getNumByFilingStatusCount(0, leaderTypeCount, list, "soefam_filpermanage", this.getView());
        int specialTypeCount = FIL_PERSON_QUERY_SERVICE.getSpecialTypeCount("soefam_filpermanage");
        WorkBenchFormService.getNumByFilingStatusCount(1, specialTypeCount, list, "soefam_filpermanage", this.getView());
        WorkBenchFormService.colorDetail(list, this.getView());
    }


}
