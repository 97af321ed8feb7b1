/*
 * Before data binding, looks up the default print template for this form's own entity. If none
 * exists, the user gets a tip saying where to set one up. Otherwise the template's "metaId" and
 * the current bill's id are turned into a preview URL, which is loaded into the "iframeap" iframe
 * so the bill previews inside the page.
 */
package kd.sihc.soefam.formplugin.web.previewbill;

import com.google.common.collect.ImmutableList;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soefam.business.application.external.PrintTemplateExternalService;

/**
 * 描述:业务申请预览单据
 */
public class ForAffPreviewBillPlugin extends AbstractFormPlugin {


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String entityId = this.getView().getEntityId();
        /*
         *  获取默认的一个打印模板
         */
        Map<String, Object> map = PrintTemplateExternalService.defaultPrintTemplate(entityId);
        // A null map means no default template exists, so the user only gets the tip and the
        // iframe source stays unchanged.
        if (map == null) {
            this.getView().showTipNotification(ResManager.loadKDString("没有设置打印模板，请在“基础服务云>公共设置>打印配置>维护打印模板”中进行设置。",
                "PrintPreviewOrSelect_1", "sihc-soefam-formplugin"));
        } else {
            Object printTemplateId = map.get("metaId");
            // A template map without "metaId" is skipped without any message, and no preview is
            // set.
            if (printTemplateId != null) {
                setPreviewUrl(printTemplateId.toString());
            }
        }


    }


    /**
     * 获取打印模板后调用打印预览接口，将返回地址赋值给预览页面的iframe控件，实现页面内预览
     */
    private void setPreviewUrl(String printTemplateId) {
        //获取单据的id
        Long billId = this.getModel().getDataEntity().getLong("id");
        //带单据id参数的预览页面Url
        String downloadUrl = PrintTemplateExternalService.getDownloadUrl(printTemplateId, ImmutableList.of(billId));
        // The null check lets this plugin run on a form layout that has no "iframeap" control.
        IFrame iFrame = this.getControl("iframeap");
        if (iFrame != null) {
            iFrame.setSrc(downloadUrl);
        }
    }


}
