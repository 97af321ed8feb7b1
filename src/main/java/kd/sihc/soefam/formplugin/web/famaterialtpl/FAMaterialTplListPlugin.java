/*
 * Customizes a list of soefam_famaterialtpl records around each record's materialattachment
 * attachments. While rows are packaged, packageData relabels the viewattachment operation column
 * with the first attachment's name, or with a single space when there is none. After the
 * viewattachment operation, afterDoOperation previews the focused row's first attachment or
 * reports that the data no longer exists. After delete, it rewrites each error or validation
 * message so that any of three application names reads as the generic foreign-affairs application
 * term. Both paths fetch attachments from AttachmentServiceHelper at the time of the event.
 */
package kd.sihc.soefam.formplugin.web.famaterialtpl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class FAMaterialTplListPlugin extends AbstractListPlugin {


    private static final Log LOGGER = LogFactory.getLog(FAMaterialTplListPlugin.class);

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        // The event source is cast to the column description; only the column whose field key is
        // viewattachment is changed.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) evt.getSource();
        //获得列标识
        String fieldKey = columnDesc.getFieldKey();
        //根据列标识判断更改的是哪列操作列
        if ("viewattachment".equals(fieldKey)) {
            //根据行数据获取附件id获取列表显示的按钮名称
            DynamicObject rowData = evt.getRowData();
            // Attachments are looked up by the row's id, so this is one service call per packaged
            // row of that column.
            List<Map<String, Object>> materialAttachments= AttachmentServiceHelper.getAttachments("soefam_famaterialtpl", rowData.getLong("id"),"materialattachment");
            if (materialAttachments.size()!=0){
                listShowAttachment(evt,materialAttachments);

            }else{
                //如果请求不到附件，则更改列操作按钮，使按钮没有显示文字
                List<OperationColItem> formatValue = (List<OperationColItem>) evt.getFormatValue();
                // Only the first operation item of the column is relabelled; a single space leaves
                // rows without attachments with a button that shows no text.
                OperationColItem operationColItem = formatValue.get(0);
                operationColItem.setOperationName(new LocaleString(" "));
            }
        }
    }

    /**
     * Uses only element 0 of the list, so with several attachments the button shows the first
     * one's name. The caller only calls this with a non-empty list.
     */
    public void listShowAttachment(PackageDataEvent evt, List<Map<String, Object>> materialAttachments) {
        Map<String, Object> materialAttachment = materialAttachments.get(0);
        String attachmentName= (String) materialAttachment.get("name");
        //如果请求到了附件，则根据附件名称来更改列操作按钮显示的文字
        List<OperationColItem> formatValue = (List<OperationColItem>) evt.getFormatValue();
        OperationColItem operationColItem = formatValue.get(0);
        operationColItem.setOperationName(new LocaleString(attachmentName));

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("viewattachment".equals(operateKey)) {
            ListView view = (ListView) this.getView();
            ListSelectedRow currentSelectedRowInfo = view.getCurrentSelectedRowInfo();

            // The focused row's primary key is passed as it is, whereas packageData reads the row
            // id as a long.
            List<Map<String, Object>> materialAttachments=AttachmentServiceHelper.getAttachments("soefam_famaterialtpl",currentSelectedRowInfo.getPrimaryKeyValue(),"materialattachment");
            //生成预览附件的界面，以便在列表中进行预览。
            if (materialAttachments.size()!=0){
                LOGGER.info("FAMaterialTplListPlugin.afterDoOperation.materialAttachment:{}",materialAttachments.get(0));
                // Only the first attachment is previewed, matching the name shown on the button.
                this.getView().previewAttachment(materialAttachments.get(0));
            }else if (afterDoOperationEventArgs.getOperationResult().isSuccess()){
                this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "FAMaterialTplListPlugin_0", "sihc-soefam-formplugin", new Object[0]));
            }
        } else if ("delete".equals(operateKey)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            LOGGER.info("FAMaterialTplListPlugin.afterDoOperation.allErrorOrValidateInfo:{}",allErrorOrValidateInfo);
            for (IOperateInfo operateInfo : allErrorOrValidateInfo) {
                // Each entry is cast to OperateInfo so that its message can be rewritten in place.
                OperateInfo errorOperateInfo = (OperateInfo) operateInfo;
                String message = errorOperateInfo.getMessage();
                errorMessageReplace(errorOperateInfo, message);
            }
        }
    }

    /**
     * Checks the three names in order and handles only the first one found, replacing every
     * occurrence of that name with the localized 外事申请 text. For example, a message containing both
     * 不出国（境）申请 and 因私出国（境）申请 has only the first name swapped. A message with no match is left
     * unchanged.
     */
    public void errorMessageReplace(OperateInfo errorOperateInfo, String message) {
        LOGGER.info("FAMaterialTplListPlugin.afterDoOperation.message:{}",message);
//        将错误消息中的”不出国（境）申请“、”因私出国（境）申请“或”因公出国（境）申请“替换为”外事申请“
        if (message.contains(ResManager.loadKDString("不出国（境）申请", "FAMaterialTplListPlugin_1", "sihc-soefam-formplugin", new Object[0]))){
            String newMessage = message.replace(ResManager.loadKDString("不出国（境）申请", "FAMaterialTplListPlugin_1", "sihc-soefam-formplugin", new Object[0]), ResManager.loadKDString("外事申请", "FAMaterialTplListPlugin_4", "sihc-soefam-formplugin", new Object[0]));
            errorOperateInfo.setMessage(newMessage);
        }
        else if (message.contains(ResManager.loadKDString("因私出国（境）申请", "FAMaterialTplListPlugin_2", "sihc-soefam-formplugin", new Object[0]))){
            String newMessage = message.replace(ResManager.loadKDString("因私出国（境）申请", "FAMaterialTplListPlugin_2", "sihc-soefam-formplugin", new Object[0]), ResManager.loadKDString("外事申请", "FAMaterialTplListPlugin_4", "sihc-soefam-formplugin", new Object[0]));
            errorOperateInfo.setMessage(newMessage);
        }
        else if (message.contains(ResManager.loadKDString("因公出国（境）申请", "FAMaterialTplListPlugin_3", "sihc-soefam-formplugin", new Object[0]))){
            String newMessage = message.replace(ResManager.loadKDString("因公出国（境）申请", "FAMaterialTplListPlugin_3", "sihc-soefam-formplugin", new Object[0]), ResManager.loadKDString("外事申请", "FAMaterialTplListPlugin_4", "sihc-soefam-formplugin", new Object[0]));
            errorOperateInfo.setMessage(newMessage);
        }
    }

}
