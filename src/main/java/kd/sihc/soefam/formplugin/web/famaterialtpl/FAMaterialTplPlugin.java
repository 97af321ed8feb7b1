/*
 * Refreshes the detail form after the showhisversion operation so that the page reloads its data;
 * other operation keys are left to the base class.
 */
package kd.sihc.soefam.formplugin.web.famaterialtpl;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FAMaterialTplPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("showhisversion".equals(operateKey)){
            // 刷新详情页面
            this.getView().invokeOperation("refresh");
        }
    }
}
