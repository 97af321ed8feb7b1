/*
 * Fills the term-filing form for one filings person and routes its permission check and its
 * operation key. When data binds, it loads the record by the first id passed in and copies the
 * entry scope date, exit scope date and registration date. It also copies organisation values and
 * resolves the cadre category label. It keeps the record in filingspersonbase, and the permission
 * check later reads the id from there.
 */
package kd.sihc.soefam.formplugin.web.filingspersonmg;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.form.SoeAbstractFormPlugin;
import kd.sihc.soebs.business.form.events.BeforeCheckAuthorEventArgs;
import kd.sihc.soebs.business.form.events.PreAfterDoOperationEventArgs;
import kd.sihc.soefam.business.application.external.hrmp.HrpiQueryServiceHelper;
import kd.sihc.soefam.business.domain.filingspersonmg.FilPersonMgDomainService;

public class FilPersonTermFilingPlugin extends SoeAbstractFormPlugin {

    private static final FilPersonMgDomainService PERSON_MG_DOMAIN_SERVICE = FilPersonMgDomainService.init();

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The opener passes "id" as a list, and only the first element is loaded.
        List<Long> ids = (List<Long>)this.getView().getFormShowParameter().getCustomParam("id");
        DynamicObject personMgObj = PERSON_MG_DOMAIN_SERVICE.loadSingle(ids.get(0));
        this.getModel().setValue("iregscopedate", personMgObj.getDate("iregscopedate"));
        this.getModel().setValue("oregscopedate", personMgObj.getDate("oregscopedate"));
        this.getModel().setValue("regdate", personMgObj.getDate("regdate"));
        // beforeCheckAuthor reads this stored object, so it must be set during binding.
        this.getModel().getDataEntity().set("filingspersonbase", personMgObj);
        // Organisation values come from the filings person's own company, depemp, position,
        // stdposition and job fields, not through empposorgrel.
        this.getModel().setValue("company", personMgObj.getString("company"));
        this.getModel().setValue("depemp", personMgObj.getString("depemp"));
        this.getModel().setValue("position", personMgObj.getString("position"));
        this.getModel().setValue("stdposition", personMgObj.getString("stdposition"));
        this.getModel().setValue("job", personMgObj.getString("job"));
        String cadreCateGory = personMgObj.getString("cadrefile.cadrecategory.name");
        // If the cadre file has no category, the first cadre record found for the employee
        // supplies cadretype.name.
        if (HRStringUtils.isEmpty(cadreCateGory)) {
            Long empId = personMgObj.getLong("employee.id");
            DynamicObject[] empCadres = HrpiQueryServiceHelper.getEmpCadreByEmployee(Collections.singletonList(empId));
            if (empCadres != null && empCadres.length > 0) {
                cadreCateGory = empCadres[0].getString("cadretype.name");
            }
        }
        // The label is hidden when no category is found; otherwise it shows the text.
        if (HRStringUtils.isEmpty(cadreCateGory)) {
            this.getView().setVisible(Boolean.FALSE, "cadrecategory");
        } else {
            Label control = this.getView().getControl("cadrecategory");
            control.setText(cadreCateGory);
        }
    }

    @Override
    public void beforeCheckAuthor(BeforeCheckAuthorEventArgs eventArgs) {
        super.beforeCheckAuthor(eventArgs);
        // Only sihc_precheck is redirected, and it is checked as the "secfilings" operation on
        // soefam_filpermanage for the stored filings person id.
        if ("sihc_precheck".equals(eventArgs.getOption().getOperateKey())) {
            eventArgs.setOperationKey("secfilings");
            eventArgs.setEntityNumber("soefam_filpermanage");
            DynamicObject filingsPersonObj = this.getModel().getDataEntity().getDynamicObject("filingspersonbase");
            eventArgs.setIds(new Object[]{filingsPersonObj.getLong("id")});
        }
    }

    /**
     * 操作后
     *
     * @param preAfterDoOperationEventArgs
     */
    @Override
    public void preAfterDoOperation(PreAfterDoOperationEventArgs preAfterDoOperationEventArgs) {
        super.preAfterDoOperation(preAfterDoOperationEventArgs);
        // After any operation, the operation key is rewritten to "confirm".
        preAfterDoOperationEventArgs.setOperationKey("confirm");
    }
}
