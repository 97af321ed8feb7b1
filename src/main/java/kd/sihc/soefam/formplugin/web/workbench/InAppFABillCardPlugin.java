/*
 * Fills a workbench pie chart from a map of grouped application records returned by
 * FaApplyQueryService, and lets the refreshap control refresh the view. Before binding, the same
 * map feeds both the chart items built by getFaBillItemValue and the detail values written by
 * detailValueAssignment, so the chart and details come from a single query.
 */
package kd.sihc.soefam.formplugin.web.workbench;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.PieChart;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soefam.business.formservice.WorkBenchFormService;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * < P > 审批中外事申请类型分布饼图的初始化、点击事件 < /p>
 */
public class InAppFABillCardPlugin extends AbstractFormPlugin {
    /**
     * Fetched once at class load and shared by every instance.
     */
    private static final FaApplyQueryService FA_APPLY_QUERY_SERVICE = ServiceFactory.getService(FaApplyQueryService.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        addClickListeners(new String[]{"refreshap"});
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        PieChart pieChart = getView().getControl("piechartap");
        // Queried once per bind; reusing this one map keeps the chart and the detail values
        // consistent.
        Map<String, List<DynamicObject>> inAppFABillMap = FA_APPLY_QUERY_SERVICE.getInAppFABill();
        WorkBenchFormService.setPieChart(pieChart, ResManager.loadKDString("审批中外事申请类型分布", "InAppFABillCardPlugin_0",
                        "sihc-soefam-formplugin", new Object[0]),
                WorkBenchFormService.getFaBillItemValue(inAppFABillMap));
        WorkBenchFormService.detailValueAssignment(inAppFABillMap, getView());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Only refreshap invokes the view's refresh operation; clicks with any other key do
        // nothing here.
        if ("refreshap".equals(key)) {
            getView().invokeOperation("refresh");
        }
    }

}
