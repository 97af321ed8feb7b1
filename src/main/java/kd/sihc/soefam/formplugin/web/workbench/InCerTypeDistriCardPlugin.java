/*
 * Builds a pie chart of certificates split by control classification, with a refreshap control
 * that invokes the view's refresh operation. Before binding, it fetches certificates and splits
 * them on concerttype.controlclassify into a "1" list and a "0" list. A map keyed by those codes
 * then feeds the chart items from getInCerTypeItemValue and the detail values from
 * inCerTypeValueDetail. The map holds the fetched records only when the user has permission on
 * soefam_certificate.
 */
package kd.sihc.soefam.formplugin.web.workbench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.PieChart;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soefam.business.formservice.WorkBenchFormService;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.utils.PermissionUtils;

public class InCerTypeDistriCardPlugin extends AbstractFormPlugin {
    /**
     * Looked up once at class load and shared by all instances.
     */
    private static final CertificateQueryService CERTIFICATE_QUERY_SERVICE = ServiceFactory.getService(CertificateQueryService.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        addClickListeners(new String[]{"refreshap"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Any key other than refreshap is ignored.
        if ("refreshap".equals(key)) {
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        PieChart pieChart = getView().getControl("piechartap");
        DynamicObject[] dynamicObjects = CERTIFICATE_QUERY_SERVICE.getCerReceiveType();
        // Records whose classification is neither "1" nor "0" fall into neither list and are left
        // out of both the chart and the details.
        List<DynamicObject> per = Arrays.stream(dynamicObjects).filter(dynamicObject -> "1".equals(dynamicObject.getString("concerttype.controlclassify")))
                .collect(Collectors.toList());
        List<DynamicObject> pub = Arrays.stream(dynamicObjects).filter(dynamicObject -> "0".equals(dynamicObject.getString("concerttype.controlclassify")))
                .collect(Collectors.toList());
        // Keys mirror the classification codes, so the chart and details always receive a "1" and
        // a "0" entry.
        Map<String, List<DynamicObject>> inCerMap = new HashMap<>(16);
        boolean hasPerm = PermissionUtils.checkPermission("soefam_certificate", "47150e89000000ac");
        // The certificate query has already run by this point whether or not the user holds the
        // permission.
        if (hasPerm) {
            inCerMap.put("1", per);
            inCerMap.put("0", pub);

        } else {
            // One empty list backs both keys, so without permission the chart and details are
            // still built, just from no records.
            List<DynamicObject> list = new ArrayList<>();
            inCerMap.put("1", list);
            inCerMap.put("0", list);
        }
        WorkBenchFormService.setPieChart(pieChart,
                ResManager.loadKDString("在库证照类型分布", "InCerTypeDistriCardPlugin_0", "sihc-soefam-formplugin", new Object[0]),
                WorkBenchFormService.getInCerTypeItemValue(inCerMap));
        WorkBenchFormService.inCerTypeValueDetail(inCerMap, getView());
    }

}
