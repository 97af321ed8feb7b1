/*
 * Shows a read-only summary of one outbound-travel application and the certificates lent out for
 * it. The form expects custom parameters "faid" (a numeric string), "person" (a Long) and "later".
 * beforeBindData loads the application and the lent and return registrations, fills header fields
 * and one entry row per lent certificate. click reads the "billid" value stored during that
 * binding to open the application. afterBindData then checks a JSON string from the domain service
 * and may reveal a panel on the parent view.
 */
package kd.sihc.soefam.formplugin.web.certificate;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.sihc.soefam.business.domain.certificate.CertificateForRegDomainService;
import kd.sihc.soefam.business.formservice.faapplication.FAApplicationService;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.certificate.CertificateConstants;
import kd.sihc.soefam.common.constants.certificate.CertificateFRecConstants;

/**
 * Form plugin for the lent-certificate record view; the constant interfaces are implemented only
 * to reach their shared constants.
 */
public class ForAffRecPlugin extends AbstractFormPlugin implements CertificateConstants,CertificateFRecConstants {

    private static final Log LOG = LogFactory.getLog(ForAffRecPlugin.class);

    private static final FaApplyQueryService FA_APPLY_QUERY_SERVICE = ServiceFactory.getService(FaApplyQueryService.class);
    private static final CertificateQueryService CERTIFICATE_QUERY_SERVICE = ServiceFactory.getService(CertificateQueryService.class);

    private static final CertificateForRegDomainService CERTIFICATEFORREG_DOMAIN_SERVICE = ServiceFactory.getService(CertificateForRegDomainService.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Only the "view" control gets a click listener, so click below reacts to nothing else.
        this.addClickListeners("view");
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("view".equals(key)) {//查看
            // "billid" is filled from the application's id in beforeBindData, so this is null only
            // if binding never set it.
            String billId = (String) getView().getModel().getValue("billid");
            if (billId != null) {
                // The id is parsed with Long.valueOf, so a non-numeric "billid" throws
                // NumberFormatException instead of opening the form.
                BillShowParameter showParameter = FAApplicationService.getBillShowParameter(Long.valueOf(billId));
                showParameter.setStatus(OperationStatus.VIEW);
                getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        getView().hideLoading();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String faId = (String) customParams.get("faid");
        LOG.info("ForAffRecPlugin info beforeBindData fail , faId is {} ", faId);
        Long personId = (Long) customParams.get("person");
        LOG.info("ForAffRecPlugin info beforeBindData fail , personId is {} ", personId);
        // Long.valueOf(faId) throws if "faid" is missing or not numeric, and the cast needs
        // "person" to be a Long. Both queries here are limited to this single application.
        DynamicObject[] dynObjLend = CERTIFICATE_QUERY_SERVICE.queryLentOutRegByFilPersonId(personId, Collections.singletonList(Long.valueOf(faId)));
        // Keeps only registrations whose lend date is set; the count of survivors decides how many
        // entry rows are created and whether the card panel is shown.
        List<DynamicObject> lendList = Arrays.stream(dynObjLend).filter(dynamicObject -> dynamicObject.getString("lenddate") != null).collect(Collectors.toList());
        DynamicObject fRec = FA_APPLY_QUERY_SERVICE.getFaBillById(Long.valueOf(faId));
        StringBuffer goToCountry = new StringBuffer();
        DynamicObjectCollection goToCountryCollection = fRec.getDynamicObjectCollection("gotocountry");
        // Joins the destination names with ";", so names X and Y give "X;Y" and a single name gets
        // no separator.
        for (DynamicObject object : goToCountryCollection) {
            String str = object.getString("fbasedataid.name");
            if (goToCountry.length() != 0) {
                goToCountry.append(";").append(str);
            } else {
                goToCountry.append(str);
            }
        }
        getView().getModel().setValue("billid", fRec.getString("id"));
        getView().getModel().setValue("gotocountry", goToCountry);
        getView().getModel().setValue("applyformtype", fRec.getString("applyformtype"));
        getView().getModel().setValue("processstatus", fRec.getString("processstatus"));
        long planNum = 0;
        // Type "A" applications keep their plan dates in planlenddate/planreturndate and show no
        // destinations; every other type uses planleavedate/planbackdate. Both branches write to
        // the same form fields.
        if ("A".equals(fRec.getString("applyformtype"))) {
            getView().setVisible(Boolean.FALSE, "gotocountry");
            getView().setVisible(Boolean.FALSE, "verticalline");
            //计划出境日期
            Date planLeaveDate = fRec.getDate("planlenddate");
            //计划回国日期
            Date planBackDate = fRec.getDate("planreturndate");
            getView().getModel().setValue("planleavedate", planLeaveDate);
            getView().getModel().setValue("planbackdate", planBackDate);
            if (planLeaveDate != null && planBackDate != null) {
                Long startTime = planLeaveDate.getTime();//第一个日期转变成毫秒
                Long endTime = planBackDate.getTime();//第二个日期转变成毫秒
                // Day count is inclusive: a back date two days after the leave date gives
                // 172,800,000 ms, divided down to 2, plus 1 = 3. Integer division drops any
                // part-day, and planNum stays 0 if either date is missing.
                planNum = endTime - startTime;  //两个日期相减获得时间差(毫秒)
                planNum = planNum / 24 / 60 / 60 / 1000 + 1;  //换算成天数
            }
        } else {
            //计划出境日期
            Date planLeaveDate = fRec.getDate("planleavedate");
            //计划回国日期
            Date planBackDate = fRec.getDate("planbackdate");
            getView().getModel().setValue("planleavedate", planLeaveDate);
            getView().getModel().setValue("planbackdate", planBackDate);
            if (planLeaveDate != null && planBackDate != null) {
                Long startTime = planLeaveDate.getTime();//第一个日期转变成毫秒
                Long endTime = planBackDate.getTime();//第二个日期转变成毫秒
                planNum = endTime - startTime;  //两个日期相减获得时间差(毫秒)
                planNum = planNum / 24 / 60 / 60 / 1000 + 1;  //换算成天数
            }
        }
        getView().getModel().setValue("plannum", planNum);
        //删除卡面分录及入参，准备重新赋值
        CERTIFICATEFORREG_DOMAIN_SERVICE.remove(getView(), getView().getFormShowParameter().getCustomParams().get("later").toString());

        if (lendList.size() != 0) {
            DynamicObject[] returnList = CERTIFICATE_QUERY_SERVICE.queryReturnRegByFilPersonId(personId, Collections.singletonList(Long.valueOf(faId)));
            // Existing rows are deleted first, so row indexes 0..n-1 line up with the positions in
            // lendList.
            getView().getModel().deleteEntryData("entryentity");
            getView().getModel().batchCreateNewEntryRow("entryentity", lendList.size());
            int num = 0;
            for (DynamicObject objLend : lendList) {
                String certId = objLend.getDynamicObject("certificate").getString("id"); // 证件id
                // The certificate type is written as its id, or null when the certificate has
                // none.
                getView().getModel().setValue("concerttype", objLend.getDynamicObject("certificate").getDynamicObject("concerttype")==null?null:objLend.getDynamicObject("certificate").getDynamicObject("concerttype").get("id"), num);//证件类型
                getView().getModel().setValue("lenddate", objLend.getDate("lenddate"), num);
                getView().getModel().setValue("receiver", objLend.getString("receiver"), num);
                //还证查询
                for (DynamicObject objReturn : returnList) {
                    if (certId.equals(objReturn.getDynamicObject("certificate").getString("id"))) {//对应证件领证查询还证信息
                        getView().getModel().setValue("returndate", objReturn.getDate("returndate"), num);
                    }
                }
                num++;
            }
        }else {
            // With no lent certificates there is nothing to list, so the whole card panel is
            // hidden.
            getView().setVisible(Boolean.FALSE, "forcardflex");
        }
    }


    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Runs after binding, so it sees the state left by the remove call in beforeBindData.
        String later = CERTIFICATEFORREG_DOMAIN_SERVICE.getJsonStr(getView());
        if (!StringUtils.isEmpty(later)) {
            //以map格式存放数据方便获取
            HashMap<String, Integer> map = JSON.parseObject(later, HashMap.class);
            // Only a non-empty string that parses to an empty map, such as "{}", reveals the
            // parent's "forrecflex" panel. sendFormAction then pushes that change to the parent's
            // client.
            if (map.isEmpty()) {
                getView().getParentView().setVisible(Boolean.TRUE, new String[]{"forrecflex"});
                getView().sendFormAction(getView().getParentView());
            }
        }
    }
}
