package kd.sihc.soefam.business.formservice;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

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
}
