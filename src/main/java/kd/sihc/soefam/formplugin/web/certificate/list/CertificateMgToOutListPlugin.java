/*
 * Backs the list of certificates waiting to be taken out of stock: after a successful "outremain"
 * operation it opens the message reminder form for the records that succeeded. When that form
 * closes with the "CALLBACK_REFRESH" action, the list runs "refresh" to reload rows the reminder
 * step may have changed.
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

public class CertificateMgToOutListPlugin extends AbstractListPlugin {

    private static final MesReminderFormService MESREMINDERFORMSERVICE = new MesReminderFormService();

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // A missing or failed result opens no reminder form.
        if (operationResult != null && operationResult.isSuccess()) {
            doOperationHelper(args);
        }
    }

    private void doOperationHelper(AfterDoOperationEventArgs args) {
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // Only the primary keys that succeeded are passed on, so failed rows get no reminder.
        List<Long> idList = args.getOperationResult().getSuccessPkIds().stream().map(value -> (Long) value).collect(Collectors.toList());
        if ("outremain".equals(operateKey)) {
            // The "outremain" key is passed on as the reminder type, and the callback id links the
            // form's close to closedCallBack.
            FormShowParameter mesRemFormShowPara = MESREMINDERFORMSERVICE.getMesRemFormShowPara(new CloseCallBack(this, "CALLBACK_REFRESH"), "outremain", idList);
            this.getView().showForm(mesRemFormShowPara);
        }
    }

    /**
     * 消息发送回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Other close actions are left to the base class.
        if ("CALLBACK_REFRESH".equals(actionId)) {
            this.getView().invokeOperation("refresh");
        }
    }
}
