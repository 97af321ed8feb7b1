/*
 * Fills a read-only mobile person-info page for an application bill. beforeBindData loads the bill
 * by the "id" custom param and writes the person's name and number from it. It then fills avatar,
 * gender and birthday from the external base-info map, and political status and native place from
 * the first row of the person's "hrpi_perregion" list. Company, admin org and position names come
 * from the bill. Each optional value is written only when present, so missing data leaves that
 * control as designed.
 */
package kd.sihc.soefam.formplugin.mobile.common;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * <p>申请单 人员信息界面</p>
 */
public class PersonInfoMobPlugin extends AbstractMobFormPlugin {

    private static final FaApplyQueryService FA_APPLY_QUERY_SERVICE = ServiceFactory.getService(FaApplyQueryService.class);

    /**
     * 绑定数据前
     *
     * @param evt
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // Precondition: the "id" param must resolve to a bill with a person, because both are
        // dereferenced directly below.
        Long billId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        DynamicObject faBill = FA_APPLY_QUERY_SERVICE.getFaBillById(billId);
        //设置姓名
        Label nameLabel = this.getControl("name");
        nameLabel.setText(faBill.getDynamicObject("person").getString("name"));
        //设置工号
        Label numberLabel = this.getControl("number");
        numberLabel.setText(faBill.getDynamicObject("person").getString("number"));
        // A null map skips avatar, gender and birthday together; the regional lookup below still
        // runs.
        Map<String, Object> personBaseInfo = HrmpExternalService.getPersonBaseInfo(faBill.getDynamicObject("person").getLong("id"));
        if (personBaseInfo != null) {
            //头像
            Object headSculpture = personBaseInfo.get("headsculpture");
            // An empty string is treated the same as a missing value, so the avatar keeps its
            // default image.
            if (headSculpture != null && !"".equals(headSculpture)) {
                Image avatar = (Image) this.getControl("avatar");
                // The stored value is turned into a full URL before it is given to the image
                // control.
                String imageFullUrl = HRImageUrlUtil.getImageFullUrl(headSculpture.toString());
                avatar.setUrl(imageFullUrl);
            }
            //性别
            Object gender = personBaseInfo.get("gender");
            if (gender != null) {
                Label genderLabel = this.getControl("gender");
                genderLabel.setText(gender.toString());
            }
            //出生日期
            Object birthdayObject = personBaseInfo.get("birthday");
            if (birthdayObject != null) {
                Label birthdayLabel = this.getControl("birthday");
                // Keeps the first ten characters of the value's text; for example, "1990-05-12
                // 00:00:00" becomes "1990-05-12". The text must therefore be at least ten
                // characters long.
                birthdayLabel.setText(birthdayObject.toString().substring(0,10));
            }
        }
        // Only the first row is read; an empty list leaves both political status and native place
        // unset.
        List<Map<String, Object>> personInfo = HrmpExternalService.listPersonAttachs(faBill.getDynamicObject("person").getLong("id"), "hrpi_perregion");
        if (personInfo.size() != 0) {
            //政治面貌
            Object politicalStatus = personInfo.get(0).get("politicalstatus");
            if (politicalStatus != null) {
                Label politicalStatusLabel = this.getControl("politicalstatus");
                politicalStatusLabel.setText(politicalStatus.toString());
            }
            //籍贯
            Object nativePlace = personInfo.get(0).get("nativeplace");
            if (nativePlace != null) {
                Label nativePlaceLabel = this.getControl("nativeplace");
                nativePlaceLabel.setText(nativePlace.toString());
            }
        }
        // Each org reference on the bill is optional, and a null one leaves its label untouched.
        DynamicObject company = faBill.getDynamicObject("company");
        if (company != null) {
            Label companyLabel = this.getControl("company");
            companyLabel.setText(company.getString("name"));
        }
        DynamicObject adminOrg = faBill.getDynamicObject("adminorg");
        if (adminOrg != null) {
            Label adminOrgLabel = this.getControl("adminorg");
            adminOrgLabel.setText(adminOrg.getString("name"));
        }
        DynamicObject position = faBill.getDynamicObject("position");
        if (position != null) {
            Label positionLabel = this.getControl("position");
            positionLabel.setText(position.getString("name"));
        }
    }
}
