/*
 * Copies values typed into this dialog into the parent form's entry rows when the OK button is
 * clicked. The parent's form id decides which two fields are copied, and only the rows selected in
 * the parent's entryentity grid receive them. Blank dialog fields are skipped, so they never
 * overwrite values already on the parent rows. After copying, the queued changes are sent to the
 * parent view.
 */
package kd.sihc.soefam.formplugin.web.filingspersonmg;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soefam.common.constants.CommonPageConstants;

/**
 * @desc 批量备案 分录批量填充 弹框
 */
public class BatFilingsBoxConfigPlugin extends AbstractFormPlugin implements CommonPageConstants {

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // 增加按钮点击事件
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Button bt = (Button)evt.getSource();
        String key = bt.getKey();
        // Only btnok has a click listener, so this check is the single action the dialog handles.
        if (key.equals("btnok")) {
            IFormView parentView = this.getView().getParentView();
            String formId = parentView.getFormShowParameter().getFormId();
            IDataModel parentModel = parentView.getModel();
            // Selected row indexes come from the parent's grid, not from this dialog, and index
            // into the parent's entry collection.
            EntryGrid entryGrid = parentView.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryEntity = parentModel.getDataEntity(true).getDynamicObjectCollection("entryentity");
            // Any other parent form id copies nothing, but the form action below is still sent.
            if ("soefam_batfilingsbox".equals(formId)) {
                List<String> fieldList = Arrays.asList("regdate", "regexp");
                this.batchFill(fieldList, selectRows, entryEntity);
            } else if ("soefam_batsecfilingsbox".equals(formId)) {
                List<String> fieldList = Arrays.asList("secregdate", "secregexp");
                this.batchFill(fieldList, selectRows, entryEntity);
            }
            // Pushes the cell updates queued on the parent view to its client, so the copied
            // values appear without a reload.
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * Loops over selected rows first and fields second, reading each value from this dialog's
     * model. For example, if regdate is filled, regexp is blank and the selected rows are [0, 2],
     * only regdate is set on rows 0 and 2.
     */
    private void batchFill(List<String> fieldList, int[] selectRows, DynamicObjectCollection entryEntity) {
        // 将非空字段值填充到父页面选中的分录行
        for (int index = 0; index < selectRows.length; index++) {
            for (String field : fieldList) {
                // Null, empty and whitespace-only values all count as blank and leave the target
                // cell unchanged.
                if (this.getModel().getValue(field) == null ||
                        HRStringUtils.isEmpty(this.getModel().getValue(field).toString()) ||
                        HRStringUtils.isEmpty(this.getModel().getValue(field).toString().trim())) {
                    continue;
                }
                entryEntity.get(selectRows[index]).set(field, this.getModel().getValue(field));
                // Refreshes only the changed cell of the parent grid.
                this.getView().getParentView().updateView(field, selectRows[index]);
            }
        }
    }
}
