/*
 * Backs the list of certificates not yet registered for storage: after a successful "instoreremin"
 * operation it opens the message reminder form for the records that succeeded. When that form
 * closes with the "CALLBACK_REFRESH" action, the list runs "refresh" so that rows changed by the
 * reminder step are reloaded.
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

public class CertificateMgNoInRegListPlugin extends AbstractListPlugin {

    private static final MesReminderFormService MESREMINDERFORMSERVICE = new MesReminderFormService();

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // A missing result means there is nothing to act on, so no reminder form is opened.
        if (operationResult == null) {
            return;
        }
        if (operationResult.isSuccess()) {
            doOperationHelper(args);
        }
    }

    private void doOperationHelper(AfterDoOperationEventArgs args) {
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // Only the primary keys that succeeded are passed on, so rows that failed get no reminder.
        List<Long> idList = args.getOperationResult().getSuccessPkIds().stream().map(value -> (Long) value).collect(Collectors.toList());
        if ("instoreremin".equals(operateKey)) {
            // The callback id "CALLBACK_REFRESH" ties the reminder form's close back to
            // closedCallBack below.
            FormShowParameter mesRemFormShowPara = MESREMINDERFORMSERVICE.getMesRemFormShowPara(new CloseCallBack(this, "CALLBACK_REFRESH"), "instoreremin", idList);
            getView().showForm(mesRemFormShowPara);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Other close actions are left to the base class.
        if ("CALLBACK_REFRESH".equals(actionId)) {
            getView().invokeOperation("refresh");
        }
    }

}
