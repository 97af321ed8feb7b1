/*
 * Lists one person's applications as a stack of embedded forms, newest first. When the form binds
 * data, it reads the person id from the show parameters and fetches three manage-org lists for
 * soefam_filpermanage. The query takes these lists together with the person id. Each returned
 * record gets a sortdate chosen by its form type, and the list is sorted on it in reverse. Each
 * record then gets its own container inside forrecflex, with a soefam_foraffrec form shown in it.
 * The ordinals given out are saved as JSON in the jsonstr field.
 */
package kd.sihc.soefam.formplugin.web.filingspersonmg;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.sihc.soefam.business.application.service.manageorg.ManageOrgApplicationService;
import kd.sihc.soefam.business.domain.onbusabroadapply.OnBusHandInsService;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.certificate.CertificateConstants;
import kd.sihc.soefam.common.constants.certificate.CertificateFRecConstants;

public class FilForRecLayoutPlugin extends AbstractFormPlugin implements CertificateConstants, CertificateFRecConstants {

    private static final OnBusHandInsService ON_BUS_HAND_INS_SERVICE = new OnBusHandInsService();

    private static final Log LOG = LogFactory.getLog(FilForRecLayoutPlugin.class);

    private static final FaApplyQueryService FA_APPLY_QUERY_SERVICE = ServiceFactory.getService(FaApplyQueryService.class);

    private static final ManageOrgApplicationService MANAGE_ORG_APPLICATION_SERVICE = ServiceFactory.getService(ManageOrgApplicationService.class);

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The opener supplies the person id as a Long custom parameter. It is logged and passed
        // unchanged to the query and to every embedded form.
        Long personId = (Long) this.getView().getFormShowParameter().getCustomParam("person");
        LOG.info("FilForRecLayoutPlugin personId is {} ", personId);

        // The three lists are fetched with scopes "0", "1" and "2". The query takes the "2" list
        // first, then "0", then "1".
        List<Long> manageOrgInfo0 = MANAGE_ORG_APPLICATION_SERVICE.getManageOrgInfo("0", "soefam_filpermanage");
        LOG.info("FilForRecLayoutPlugin zero is {} ", manageOrgInfo0);

        List<Long> manageOrgInfo1 = MANAGE_ORG_APPLICATION_SERVICE.getManageOrgInfo("1", "soefam_filpermanage");
        LOG.info("FilForRecLayoutPlugin one is {} ", manageOrgInfo1);

        List<Long> manageOrgInfo = MANAGE_ORG_APPLICATION_SERVICE.getManageOrgInfo("2", "soefam_filpermanage");
        LOG.info("FilForRecLayoutPlugin all is {} ", manageOrgInfo);

        DynamicObject[] dynamicObjectList = FA_APPLY_QUERY_SERVICE.getFaApplyByFilPersonId(personId, manageOrgInfo, manageOrgInfo0, manageOrgInfo1);
        // Arrays.asList wraps the returned array, so the sortdate values set below go onto the
        // queried objects themselves.
        List<DynamicObject> dynObjFRec = Arrays.asList(dynamicObjectList);

        for (DynamicObject dynamicObject : dynObjFRec) {
            // Type "A" records take planlenddate as their sort key and all other types take
            // planleavedate, so every record ends up with a sortdate.
            if ("A".equals(dynamicObject.getString("applyformtype"))) {
                dynamicObject.set("sortdate", dynamicObject.getString("planlenddate"));
            } else {
                dynamicObject.set("sortdate", dynamicObject.getString("planleavedate"));
            }
        }
        // Keys are compared as strings and the order is reversed, so a record whose sortdate is
        // greater as text comes first.
        dynObjFRec = dynObjFRec.stream().sorted(Comparator.comparing((DynamicObject obj) -> obj.getString("sortdate")).reversed())
                .collect(Collectors.toList());
        // forrecflex is hidden before any per-record container is built inside it.
        this.getView().setVisible(Boolean.FALSE, "forrecflex");
        // When the query returns nothing, nodataflex keeps its layout visibility and no forms are
        // embedded.
        if (dynObjFRec.size() != 0) {
            this.getView().setVisible(Boolean.FALSE, "nodataflex");
            // A one-element array lets the lambda change the counter. Because of the pre-increment
            // below, the first ordinal is 1.
            final Integer[] index = {0};
            HashMap<String, Integer> map = Maps.newHashMapWithExpectedSize(dynObjFRec.size());
            dynObjFRec.forEach(dynamicObject -> {
                String faid = dynamicObject.getString("id");
                FlexPanelAp flexPanelAp = new FlexPanelAp();
                // Each record's container is keyed by the record id. The soefam_foraffrec form
                // then opens in it with showType "1", the record id, the person and the record's
                // ordinal.
                ON_BUS_HAND_INS_SERVICE.buildContainer("forrecflex", this.getView(), dynamicObject.getString("id"), flexPanelAp);
                HashMap<String, Object> paramMap = Maps.newHashMapWithExpectedSize(8);
                paramMap.put("showType", "1");
                paramMap.put("faid", faid);
                paramMap.put("person", personId);
                paramMap.put("later", ++index[0]);
                // For three records the map becomes {"1":1,"2":2,"3":3}, and that JSON is written
                // to jsonstr.
                map.put(index[0].toString(), index[0]);
                ON_BUS_HAND_INS_SERVICE.showOnBusHandInsForm("soefam_foraffrec", this.getView(), flexPanelAp, paramMap);
            });
            this.getView().getModel().setValue("jsonstr", JSON.toJSONString(map));
        }
    }
}
