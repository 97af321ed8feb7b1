/*
 * Routes the print and audit-table-view operations to the right print action after they run. For
 * printing, handlePrinting counts the entity's print templates. Depending on the count, it opens
 * template selection, previews directly, or opens the custom preview form. For the audit table
 * view, the preview form opens only when a default template exists. showNewForm opens
 * soefam_printpreview in a new main tab with the entity, the operation key and the current bill
 * id. When no template is available, a tip tells the user where to set one up.
 */
package kd.sihc.soefam.formplugin.web.faapplication;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soefam.business.application.external.PrintTemplateExternalService;

public class PrintPreviewOrSelect extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners(new String[]{"tbmain"});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        String entityId = this.getView().getEntityId();
        if ("donothing_printpriview".equals(operateKey)) {
            // 打印
            handlePrinting(args, operateKey, entityId);
        } else if ("audittableview".equals(operateKey)) {
            // 审核表视图
            if (!args.getOperationResult().isSuccess()) {
                return;
            }
            if (PrintTemplateExternalService.defaultPrintTemplate(entityId) != null) {
                this.showNewForm(operateKey, entityId);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有设置打印模板，请在“基础服务云>公共设置>打印配置>维护打印模板”中进行设置。",
                        "PrintPreviewOrSelect_1", "sihc-soefam-formplugin", new Object[0]));
            }
        }
    }

    private void handlePrinting(AfterDoOperationEventArgs args, String operateKey, String entityId) {
        Integer numberOfTemplate = PrintTemplateExternalService.getNumberOfTemplate(entityId);
        // On failure nothing happens, even though the template count has already been read.
        if (args.getOperationResult().isSuccess()) {
            // Example: 3 templates invoke selecttplprint so the user chooses one; exactly 1
            // template previews directly or opens the custom form; 0 templates show the tip.
            if (numberOfTemplate > 1) {
                this.getView().invokeOperation("selecttplprint");
            } else if (numberOfTemplate == 1) {
                // A single template that is not the default goes to the custom preview form
                // instead of printpreview.
                if (PrintTemplateExternalService.defaultPrintTemplate(entityId) == null) {
                    this.showNewForm(operateKey, entityId);
                } else {
                    this.getView().invokeOperation("printpreview");
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "没有设置打印模板，请在“基础服务云>公共设置>打印配置>维护打印模板”中进行设置。",
                        "PrintPreviewOrSelect_1", "sihc-soefam-formplugin",
                        new Object[0]));
            }
        }
    }

    private void showNewForm(String operateKey, String entityId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("soefam_printpreview");
        showParameter.setCustomParam("entityId", entityId);
        showParameter.setCustomParam("operateKey", operateKey);
        // The current bill's id is passed so the preview form receives the same record that is
        // open here.
        showParameter.setCustomParam("id", this.getModel().getValue("id"));
        // Only the audit table view gets a caption; the print path keeps the form's default title.
        if ("audittableview".equals(operateKey)) {
            showParameter.setCaption(ResManager.loadKDString("审核表视图", "PrintPreviewOrSelect_2",
                    "sihc-soefam-formplugin", new Object[0]));
        }

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }
}
