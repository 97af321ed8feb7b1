/*
 * Pop-up for batch-filling the entry rows of the parent form. When the OK button is clicked, each
 * non-blank value entered on this pop-up is copied into every selected row of the parent's
 * "entryentity" grid. The set of fields copied depends on the parent's form id, and parent ids not
 * listed in the switch get no changes. Finally, a form action is sent to the parent view so the
 * copied values reach its client.
 */
package kd.sihc.soefam.formplugin.web.certificate;

import java.util.Arrays;
import java.util.Collections;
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
 * 证照管理批量登记
 */
public class CertificateBatchConfigPlugin extends AbstractFormPlugin implements CommonPageConstants {
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast holds because "btnok" is the only click listener registered here.
        Button btnok = (Button) evt.getSource();
        String key = btnok.getKey();
        if(key.equals("btnok")){
            //获取父界面(确定后更新)
            IFormView view = this.getView().getParentView();
            // The parent's form id selects which fields of this pop-up are copied.
            String formId = view.getFormShowParameter().getFormId();
            IDataModel model = view.getModel();
            EntryGrid entryGrid =  view.getControl("entryentity");
            //获取分录选择行
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryEntity = model.getDataEntity(true).getDynamicObjectCollection("entryentity");
            //根据formId不同,批量赋值不同
            switch (formId) {
                case "soefam_certinregbox":
                    batchFill(Arrays.asList("remark","storagedate","storagelocation","onfilenum"),selectRows, entryEntity);
                    break;
                case "soefam_certlentoutregbox" :
                    batchFill(Arrays.asList("remark","lenddate","receiver"),selectRows, entryEntity);
                    break;
                case "soefam_certreturnregbox" :
                    batchFill(Arrays.asList("remark","returndate","goabroad"),selectRows, entryEntity);
                    break;
                case "soefam_certreplaceregbox" :
                    batchFill(Arrays.asList("replacedate","newonfilenum","remark"),selectRows, entryEntity);
                    break;
                case "soefam_certoutregbox" :
                    batchFill(Arrays.asList("outdate","receiver","remark","outreason"),selectRows, entryEntity);
                    break;
                case "soefam_certoverregbox":
                    batchFill(Collections.singletonList("remark"),selectRows, entryEntity);
                    break;
                case "soefam_certnotinregbox":
                    batchFill(Arrays.asList("nostorereason","remark"),selectRows, entryEntity);
                    break;
                default:
                    break;
            }
            //刷新父界面
            getView().sendFormAction(getView().getParentView());
        }
    }

    /**
     * 批量填充
     * @param fieldList 批量字段
     * @param selectRows 分录行
     * @param entryEntity 父界面分录
     * */
    private void batchFill(List<String> fieldList,int[] selectRows,DynamicObjectCollection entryEntity){
        for (int i = 0; i < selectRows.length; i++) {
            for (String field : fieldList) {
                // Null, empty and whitespace-only values are skipped, so a blank field never
                // overwrites existing row data, e.g. a remark of only spaces leaves each row's
                // remark as it was.
                if(null!=getModel().getValue(field)&& !HRStringUtils.isEmpty(getModel().getValue(field).toString())&& !HRStringUtils.isEmpty(getModel().getValue(field).toString().trim())){
                    entryEntity.get(selectRows[i]).set(field,getModel().getValue(field));
                    // Each changed field is refreshed in the parent's view for that one row.
                    this.getView().getParentView().updateView(field,selectRows[i]);
                }
            }
        }

    }
}
