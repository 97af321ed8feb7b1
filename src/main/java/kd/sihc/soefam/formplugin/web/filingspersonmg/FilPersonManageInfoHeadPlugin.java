/*
 * Fills the header of the filings person detail page. When the form binds data, it loads the
 * record by the "id" custom parameter and fills the photo, gender, organisation names and status
 * style. It also sets the filings person type and the cadre category label. The gender lookup goes
 * to an external service and is guarded, so if it fails the header is still filled.
 */
package kd.sihc.soefam.formplugin.web.filingspersonmg;

import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.business.application.external.hrmp.HrpiQueryServiceHelper;
import kd.sihc.soefam.business.domain.filingspersonmg.FilPersonMgDomainService;

public class FilPersonManageInfoHeadPlugin extends AbstractFormPlugin {

    private static final FilPersonMgDomainService PERSON_MG_DOMAIN_SERVICE = FilPersonMgDomainService.init();

    private static final Log LOG = LogFactory.getLog(FilPersonManageInfoHeadPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The key arrives as a single Long under "id", whereas the filing forms in this package
        // read a list.
        Long pkId = (Long) getView().getFormShowParameter().getCustomParam("id");
        // 获取备案人员信息
        DynamicObject personMgObj = PERSON_MG_DOMAIN_SERVICE.queryOne(pkId);
        setModelValue(personMgObj);
    }

    private void setModelValue(DynamicObject personMgObj) {
        // 设置人员照片
        Image image = getControl("userphoto");
        image.setUrl(HRImageUrlUtil.getImageFullUrl(personMgObj.getString("person.headsculpture")));
        // If the base-info lookup throws, the error is logged and gender is left unset. The photo
        // is already in place and the steps after the catch still run.
        try {
            // 设置性别
            Map<String, Object> resultMap = HrmpExternalService.getPersonBaseInfo(personMgObj.getLong("person.id"));
            getModel().setValue("gender", resultMap.get("gender"));
        } catch (Exception ex) {
            LOG.error("FilPersonManageInfoHeadPlugin.beforeBindData error ", ex);
        }
        // 设置公司、部门、岗位
        getModel().setValue("company", personMgObj.getString("empposorgrel.company.name"));
        getModel().setValue("department", personMgObj.getString("empposorgrel.adminorg.name"));
        getModel().setValue("job", personMgObj.getString("empposorgrel.position.name"));
        // The whole loaded record is kept on the data entity under filingspersonbase, beside the
        // copied display values.
        getModel().getDataEntity().set("filingspersonbase", personMgObj);
        // 设置备案状态
        this.getView().updateControlMetadata("effstatus", PERSON_MG_DOMAIN_SERVICE.getLabelStyle(personMgObj.getString("effstatus")));

        // labfilingpertype receives the id of recpersontype, not its name.
        getModel().setValue("labfilingpertype", personMgObj.get("recpersontype.id"));
        String cadreCateGory = personMgObj.getString("cadrefile.cadrecategory.name");
        // When the cadre file has no category, the first of the employee's cadre records supplies
        // cadretype.name.
        if (HRStringUtils.isEmpty(cadreCateGory)) {
            Long empId = personMgObj.getLong("employee.id");
            DynamicObject[] empCadres = HrpiQueryServiceHelper.getEmpCadreByEmployee(Collections.singletonList(empId));
            if (empCadres != null && empCadres.length > 0) {
                cadreCateGory = empCadres[0].getString("cadretype.name");
            }
        }
        // With no category from either source the label is hidden; otherwise its text is set.
        if (HRStringUtils.isEmpty(cadreCateGory)) {
            this.getView().setVisible(Boolean.FALSE, "cadrecategory");
        } else {
            Label control = this.getView().getControl("cadrecategory");
            control.setText(cadreCateGory);
        }
    }
}
