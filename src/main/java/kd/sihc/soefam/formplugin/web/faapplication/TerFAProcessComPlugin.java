/*
 * Handles the donothing_termination operation on a list by checking the selection and then opening
 * the soefam_terfaprocess form as a modal dialog. When that dialog closes, the list is refreshed.
 * afterDoOperation first requires a single selected row and loads that row's bill through
 * FaApplyQueryService. It then rejects bills whose process status is null or equals the
 * STATUS_COMP or STATUS_TERM key, and opens the dialog with a close callback tagged terProcess.
 * closedCallBack matches that same tag, so the two strings must stay in step.
 */
package kd.sihc.soefam.formplugin.web.faapplication;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.common.enums.ForAffProcessStatusEnum;

public class TerFAProcessComPlugin extends AbstractFormPlugin {



    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if ("donothing_termination".equals(operateKey)){
            // The cast assumes the plugin sits on a list view; on any other view type it throws
            // ClassCastException.
            ListView view = (ListView) this.getView();
            ListSelectedRowCollection selectedRows = view.getSelectedRows();
            // With more than one selected row, the tip is shown and the platform's own result
            // message is suppressed, so the user sees only this warning and no dialog opens.
            if (selectedRows.size() > 1){
                getView().showTipNotification(ResManager.loadKDString("一次只能操作一条数据。", "NotGACApplyListPlugin_0", "sihc-soefam-formplugin", new Object[0]));
                operationResult.setShowMessage(false);
            }else{
                FaApplyQueryService faApplyQueryService = new FaApplyQueryService();
                ListSelectedRow currentSelectedRowInfo = view.getCurrentSelectedRowInfo();
                // The focused row's primary key is cast to Long before the bill is queried.
                DynamicObject faApply = faApplyQueryService.getFaBillById((Long) currentSelectedRowInfo.getPrimaryKeyValue());
                // Nothing happens if the bill is not found or the operation itself failed.
                if (faApply!=null&&operationResult.isSuccess()){
                    String processStatus = faApply.getString("processstatus");
                    //只可终止流程状态=待提交申请/申请审批中的单据。
                    if (processStatus == null
                            || ForAffProcessStatusEnum.STATUS_COMP.getKey().equals(processStatus)
                            || ForAffProcessStatusEnum.STATUS_TERM.getKey().equals(processStatus)){
                        getView().showTipNotification(ResManager.loadKDString("只可终止流程状态=待提交申请/申请审批中的单据。", "NotGACApplyListPlugin_1", "sihc-soefam-formplugin", new Object[0]));
                        // Returning here keeps the termination dialog from opening for bills that
                        // cannot be terminated.
                        return;
                    }
                    if (operationResult.isSuccess()){
                        FormShowParameter formShowParameter = new FormShowParameter();
                        formShowParameter.setFormId("soefam_terfaprocess");
                        // The action id terProcess is what closedCallBack checks before
                        // refreshing.
                        formShowParameter.setCloseCallBack(new CloseCallBack(this,"terProcess"));
                        OpenStyle openStyle = formShowParameter.getOpenStyle();
                        // The open style may be null, so Modal is set only when a style object
                        // exists.
                        Optional.ofNullable(openStyle).ifPresent(style -> style.setShowType(ShowType.Modal));
                        getView().showForm(formShowParameter);
                    }
                }
            }

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the closing of the termination dialog triggers the refresh, which reloads the list
        // so the bill's new status shows.
        if ("terProcess".equals(actionId)){
          this.getView().invokeOperation("refresh");
        }
    }
}
