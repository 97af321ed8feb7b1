package kd.sihc.soefam.business.formservice;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Form logic of the filing person lists and boxes.
 */
public class FilPersonListFormService {

    /**
     * True, with a tip, when no row of the entry's grid is selected: the rows to act on are missing.
     */
    public boolean checkEntityRow(IFormView view, String entryKey) {
        EntryGrid entryGrid = view.getControl(entryKey);
        if (entryGrid.getSelectRows().length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要删除的行。", "FilPersonListFormService_0", "sihc-soefam-business"));
            return true;
        }
        return false;
    }

    /**
     * The orgs the current user may see, or null where the permission service gives no answer.
     */
    public List<Long> getUserOrgFilter() {
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        return result == null ? null : result.getHasPermOrgs();
    }
}
