/*
 * Shows the same in-page print preview as the bill plugin, but the entity id, bill id and
 * operation key all come from the custom parameters of the form show parameter rather than from
 * the form's own model. The "audittableview" operation uses the entity's default template, and any
 * other operation uses its first template. Both branches pass the result to getFirstOrDefaultMap,
 * which hands the template's "metaId" to setPreviewUrl to build the URL and load the iframe.
 */
package kd.sihc.soefam.formplugin.web.previewbill;

import com.google.common.collect.ImmutableList;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soefam.business.application.external.PrintTemplateExternalService;

/**
 * 描述:业务申请预览单据
 */
public class ForAffPringtingPreviewPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        /*
         *  获取默认的一个打印模板
         */
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
        //审批打印取默认模板，其他取第一个模板
         if(this.getView().getFormShowParameter().getCustomParam("operateKey").equals("audittableview")){
             Map<String, Object> map = PrintTemplateExternalService.defaultPrintTemplate(entityId);
             getFirstOrDefaultMap(map);
         }else {
             Map<String,Object> map = PrintTemplateExternalService.getFirstPrintTemplate(entityId);
             getFirstOrDefaultMap(map);
         }

    }

    /**
     * A null map or a missing "metaId" leaves the iframe untouched, and unlike the bill plugin no
     * tip is shown.
     */
    private void getFirstOrDefaultMap(Map<String,Object> map){
        if(map != null){
            Object printTemplateId = map.get("metaId");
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
        Long billId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        //带单据id参数的预览页面Url
        String downloadUrl = PrintTemplateExternalService.getDownloadUrl(printTemplateId, ImmutableList.of(billId));
        // The URL uses the "id" custom parameter cast straight to Long, so callers must pass the
        // bill id as a Long value.
        IFrame iFrame = this.getControl("iframeap");
        iFrame.setSrc(downloadUrl);
    }

}
