/*
 * Fills the header of a certificate detail page from the "map" custom parameter, which carries
 * "personId", "certId" and "concertTypeId". The filing-person record found for the person id
 * supplies the photo, company, department and job. It also decides whether the type and
 * filing-status panels stay visible. A remote person service supplies the gender. The
 * certificate's stock status and the certificate type are set whether or not the person is found.
 */
package kd.sihc.soefam.formplugin.web.certificate;

import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Image;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.queryservice.FilPersonQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.certificate.CertificateConstants;
import kd.sihc.soefam.common.constants.filingsperson.FilPersonConstants;
import kd.sihc.soefam.formplugin.web.filingspersonmg.FilPersonManageInfoHeadPlugin;

public class CertificateDetHeadPlugin extends AbstractFormPlugin implements CertificateConstants, FilPersonConstants {

    private static final Log LOG = LogFactory.getLog(FilPersonManageInfoHeadPlugin.class);

    private static final CertificateQueryService CERTIFICATE_QUERY_SERVICE = ServiceFactory.getService(CertificateQueryService.class);

    private static final FilPersonQueryService FIL_PERSON_QUERY_SERVICE = ServiceFactory.getService(FilPersonQueryService.class);

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The caller must pass "map" with these keys.
        Map<String, Long> map = getView().getFormShowParameter().getCustomParam("map");
        Long personId = map.get("personId");
        LOG.info("certificateDetHead info beforeBindData fail , filpersonId is not exist {} ", personId);
        //获取该人员基础信息
        DynamicObject personMgObj = FIL_PERSON_QUERY_SERVICE.getFilPersonByPerIndexId(personId);
        Image image = this.getControl("userphoto");
        // If no filing person is found, the photo, gender, organisation fields and panel
        // visibility are left unchanged.
        if (personMgObj != null) {
            image.setUrl(HRImageUrlUtil.getImageFullUrl(personMgObj.getString("person.headsculpture")));
            try {
                // The gender comes from the "hrpi" person service by person id; any failure is
                // logged and the remaining fields are still set.
                Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonService", "getPersonBaseInfo", new Object[]{personMgObj.getLong("person.id")});
                this.getModel().setValue("gender", resultMap.get("gender"));
            } catch (Exception ex) {
                LOG.error("FilPersonManageInfoHeadPlugin.beforeBindData error ", ex);
            }
            this.getModel().setValue("company", personMgObj.getString("empposorgrel.company.name"));
            this.getModel().setValue("department", personMgObj.getString("empposorgrel.adminorg.name"));
            this.getModel().setValue("job", personMgObj.getString("empposorgrel.position.name"));
            // The whole person record is stored on the data entity under "filingspersonbase".
            this.getModel().getDataEntity().set("filingspersonbase",personMgObj);
            // The panel for the person type or the filing status is hidden when that value is
            // empty.
            if(StringUtils.isEmpty(personMgObj.getString("recpersontype"))){
                this.getView().setVisible( Boolean.FALSE , new String[]{"recpersontypefle"});
            }
            if(StringUtils.isEmpty(personMgObj.getString("filingstatus"))){
                this.getView().setVisible( Boolean.FALSE , new String[]{"filingstatusfle"});
            }

        }
        //设置库存状态和证照种类
        Long certId = map.get("certId");
        // Only the first certificate returned is read, and stock status stays unset when none is
        // found.
        DynamicObject[] dynamicObjects = CERTIFICATE_QUERY_SERVICE.queryById("stockstatus", Collections.singletonList(certId));
        if(dynamicObjects != null && dynamicObjects.length>0){
            DynamicObject dynamicObject = dynamicObjects[0];
            this.getView().getModel().setValue("stockstatus", dynamicObject.getString("stockstatus"));
        }
        // The certificate type id is set straight from the parameter map.
        this.getView().getModel().setValue("concerttype", map.get("concertTypeId"));
    }


}
