/*
 * After a successful list operation, the plugin checks whether the operation was "returnremain".
 * If it was, it builds a form parameter from the successful primary keys through
 * MesReminderFormService and opens that form with a close callback tagged "CALLBACK_REFRESH". When
 * that form closes, closedCallBack matches the tag and runs the list's "refresh" operation, so the
 * list reloads after the reminder step.
 */
package kd.sihc.soefam.formplugin.web.certificate.list;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sihc.soefam.business.formservice.MesReminderFormService;

public class CertificateMgToReturnListPlugin extends AbstractListPlugin {

    /**
     * One static instance is shared by every plugin instance and is used here only to build the
     * reminder form's show parameter.
     */
    private static final MesReminderFormService MESREMINDERFORMSERVICE = new MesReminderFormService();

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // A missing or failed result skips the helper, so the reminder form never opens when the
        // operation did not succeed.
        if (operationResult != null && operationResult.isSuccess()) {
            doOperationHelper(args);
        }
    }

    /**
     * 待归还证件列表：执行归还提醒操作后，打开消息提醒配置界面，关闭后刷新列表。
     */
    private void doOperationHelper(AfterDoOperationEventArgs args) {
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // The cast assumes that every successful primary key is a Long, and a key of another type
        // would throw ClassCastException here.
        List<Long> idList = args.getOperationResult().getSuccessPkIds().stream().map(v -> (Long) v).collect(Collectors.toList());
        if ("returnremain".equals(operateKey)) {
            // The action id given to the callback must equal the one tested in closedCallBack, or
            // closing the form will not refresh the list.
            FormShowParameter mesRemFormShowPara = MESREMINDERFORMSERVICE.getMesRemFormShowPara(new CloseCallBack(this, "CALLBACK_REFRESH"), "returnremain", idList);
            getView().showForm(mesRemFormShowPara);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("CALLBACK_REFRESH".equals(actionId)) {
            getView().invokeOperation("refresh");
        }

    }

}
