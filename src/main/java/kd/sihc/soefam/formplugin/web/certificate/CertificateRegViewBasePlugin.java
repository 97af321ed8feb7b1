/*
 * Base for the certificate registration view forms. Before binding, it copies the regid, certid
 * and remark custom parameters into the data entity; CertificateRegRecPlugin.getShowParameter sets
 * these when it opens a view. For sihc_precheck, the edit permission of soefam_certificate is
 * checked against that single certid.
 */
package kd.sihc.soefam.formplugin.web.certificate;

import java.util.EventObject;

import kd.sihc.soebs.business.form.SoeAbstractFormPlugin;
import kd.sihc.soebs.business.form.events.BeforeCheckAuthorEventArgs;
import kd.sihc.soebs.business.form.events.PreAfterDoOperationEventArgs;
import kd.sihc.soefam.common.constants.certificate.CertRegRecordConstans;

/**
 * @description 证照登记查看基类
 */
public class CertificateRegViewBasePlugin extends SoeAbstractFormPlugin implements CertRegRecordConstans {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Long regId = this.getView().getFormShowParameter().getCustomParam("regid");
        Long certId = this.getView().getFormShowParameter().getCustomParam("certid");
        String remark = this.getView().getFormShowParameter().getCustomParam("remark");
        // Setting the values before binding lets the bound fields show them as soon as the form
        // opens.
        this.getModel().getDataEntity().set("regid", regId);
        this.getModel().getDataEntity().set("certid", certId);
        this.getModel().getDataEntity().set("remark", remark);
    }

    @Override
    public void beforeCheckAuthor(BeforeCheckAuthorEventArgs eventArgs) {
        super.beforeCheckAuthor(eventArgs);
        if ("sihc_precheck".equals(eventArgs.getOption().getOperateKey())) {
            eventArgs.setOperationKey("edit");
            eventArgs.setEntityNumber("soefam_certificate");
            // certid is read back from the data entity, so it holds the value copied in
            // beforeBindData.
            Long certId = this.getModel().getDataEntity().getLong("certid");
            eventArgs.setIds(new Object[]{certId});
        }
    }

    @Override
    public void preAfterDoOperation(PreAfterDoOperationEventArgs preAfterDoOperationEventArgs) {
        super.preAfterDoOperation(preAfterDoOperationEventArgs);
        // Every operation passing this hook is given the operation key confirm.
        preAfterDoOperationEventArgs.setOperationKey("confirm");
    }

}
