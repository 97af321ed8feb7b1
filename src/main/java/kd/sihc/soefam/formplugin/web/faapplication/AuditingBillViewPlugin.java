/*
 * Forces the bill form into read-only view mode before it opens. It sets both the bill status and
 * the general operation status on the show parameter. The cast requires the form to be opened with
 * a BillShowParameter.
 */
package kd.sihc.soefam.formplugin.web.faapplication;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AuditingBillViewPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        BillShowParameter billShowParameter = (BillShowParameter) args.getFormShowParameter();
        billShowParameter.setBillStatus(BillOperationStatus.VIEW);
        billShowParameter.setStatus(OperationStatus.VIEW);
    }
}
