/*
 * Backs the list of received certificates, where four reminder operations share one path: on
 * success, the matching reminder type and the ids that succeeded go to the message reminder form.
 * Every reminder form is opened with the same "CALLBACK_REFRESH" callback, so closing any of them
 * refreshes the list. Failed or result-less operations open nothing.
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

public class CertificateMgReceivedListPlugin extends AbstractListPlugin {

    private static final MesReminderFormService MESREMINDERFORMSERVICE = new MesReminderFormService();

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // Failed operations and operations with no result open no reminder form.
        if (operationResult != null && operationResult.isSuccess()) {
            doOperationHelper(args);
        }
    }

    private void doOperationHelper(AfterDoOperationEventArgs args) {
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // Only the primary keys reported as successful are collected, so each reminder covers just
        // those rows.
        List<Long> idList = args.getOperationResult().getSuccessPkIds().stream().map(value -> (Long) value).collect(Collectors.toList());
        // Each case passes its own operation key as the reminder type, so the reminder form knows
        // which kind of message to send: receipt, lending out, return or the "repremain" reminder.
        switch (operateKey) {
            case "recremain":
                FormShowParameter mesRemFormShowPara = MESREMINDERFORMSERVICE.getMesRemFormShowPara(new CloseCallBack(this, "CALLBACK_REFRESH"), "recremain", idList);
                this.getView().showForm(mesRemFormShowPara);
                break;
            case "outremain":
                FormShowParameter outMesRemFormShowPara = MESREMINDERFORMSERVICE.getMesRemFormShowPara(new CloseCallBack(this, "CALLBACK_REFRESH"), "outremain", idList);
                this.getView().showForm(outMesRemFormShowPara);
                break;
            case "returnremain":
                FormShowParameter returnMesRemFormShowPara = MESREMINDERFORMSERVICE.getMesRemFormShowPara(new CloseCallBack(this, "CALLBACK_REFRESH"), "returnremain", idList);
                this.getView().showForm(returnMesRemFormShowPara);
                break;
            case "repremain":
                FormShowParameter repMesRemFormShowPara = MESREMINDERFORMSERVICE.getMesRemFormShowPara(new CloseCallBack(this, "CALLBACK_REFRESH"), "repremain", idList);
                this.getView().showForm(repMesRemFormShowPara);
                break;
            // Any other operation key opens nothing.
            default:
                break;
        }
    }

    /**
     * 消息发送回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the reminder forms' callback id triggers the reload; other close actions are left
        // to the base class.
        if ("CALLBACK_REFRESH".equals(actionId)) {
            this.getView().invokeOperation("refresh");
        }
    }

}
