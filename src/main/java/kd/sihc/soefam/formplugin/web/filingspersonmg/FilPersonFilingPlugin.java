/*
 * Fills the current-filing form for one filings person and routes its permission check and its
 * operation key. When the form binds data, it loads the record named by the first id passed in and
 * copies the scope date and organisation names into the model. It keeps the whole record in
 * filingspersonbase and resolves the cadre category label. When the permission check runs, it
 * reads the id back from filingspersonbase, so binding must come first.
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

/**
 * @Description 当前备案关系插件
 */
public class FilPersonFilingPlugin extends SoeAbstractFormPlugin {

    private static final FilPersonMgDomainService PERSON_MG_DOMAIN_SERVICE = FilPersonMgDomainService.init();

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The opener passes "id" as a list, and only its first element is loaded.
        List<Long> ids = (List<Long>)this.getView().getFormShowParameter().getCustomParam("id");
        DynamicObject dynamicObject = PERSON_MG_DOMAIN_SERVICE.loadSingle(ids.get(0));
        this.getModel().setValue("iregscopedate", dynamicObject.getDate("iregscopedate"));
        // beforeCheckAuthor reads the id from this stored object, so it has to be set here during
        // binding.
        this.getModel().getDataEntity().set("filingspersonbase", dynamicObject);
        // Company, department, position, standard position and job names are all read through the
        // empposorgrel reference.
        this.getModel().setValue("company", dynamicObject.getString("empposorgrel.company.name"));
        this.getModel().setValue("depemp", dynamicObject.getString("empposorgrel.adminorg.name"));
        this.getModel().setValue("position", dynamicObject.getString("empposorgrel.position.name"));
        this.getModel().setValue("stdposition", dynamicObject.getString("empposorgrel.stdposition.name"));
        this.getModel().setValue("job", dynamicObject.getString("empposorgrel.job.name"));
        String cadreCateGory = dynamicObject.getString("cadrefile.cadrecategory.name");
        // If the cadre file gives no category, the first cadre record found for the employee
        // supplies cadretype.name instead.
        if (HRStringUtils.isEmpty(cadreCateGory)) {
            Long empId = dynamicObject.getLong("employee.id");
            DynamicObject[] empCadres = HrpiQueryServiceHelper.getEmpCadreByEmployee(Collections.singletonList(empId));
            if (empCadres != null && empCadres.length > 0) {
                cadreCateGory = empCadres[0].getString("cadretype.name");
            }
        }
        // The label is hidden when neither source gives a category; otherwise it shows the text
        // found.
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
        // Only sihc_precheck is redirected. It is checked as the "filings" operation on
        // soefam_filpermanage for this filings person's id, and all other operations keep their
        // own arguments.
        if ("sihc_precheck".equals(eventArgs.getOption().getOperateKey())) {
            eventArgs.setOperationKey("filings");
            eventArgs.setEntityNumber("soefam_filpermanage");
            DynamicObject filingspersonObj = this.getModel().getDataEntity().getDynamicObject("filingspersonbase");
            eventArgs.setIds(new Object[]{filingspersonObj.getLong("id")});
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
        // Whatever operation just ran, the operation key is set to "confirm" after it runs.
        preAfterDoOperationEventArgs.setOperationKey("confirm");
    }
}
