package kd.sihc.soefam.business.formservice;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.control.Label;
import kd.sihc.soefam.common.constants.WorkBenchConstants;
import kd.sihc.soefam.common.utils.PermissionUtils;

/**
 * Form logic of the workbench cards: count labels, their colours, pie charts and their detail labels.
 */
public class WorkBenchFormService {

    private static final String COLOR_ZERO = "#999999";

    private static final String COLOR_NUM = "#276FF5";

    /**
     * Shows a card's count in its label and keeps it in the page cache under the same key, and appends it to
     * list; without the query right on the entity the card counts 0.
     */
    public static void getNumByFilingStatusCount(int index, int count, List<Integer> list, String entityNumber, IFormView view) {
        // Without the query right the count shows 0, which colorDetail then greys.
        int num = PermissionUtils.checkPermission(entityNumber, WorkBenchConstants.QUERY_PERM_ITEM) ? count : 0;
        // The list position must equal the index, so calls must run in index order from 0.
        // colorDetail colours label LABEL_NUM + position.
        list.add(num);
        String key = WorkBenchConstants.LABEL_NUM + index;
        view.<Label>getControl(key).setText(String.valueOf(num));
        // The count is cached under the same key as its label; for example, index 2 gives key
        // LABEL_NUM + "2".
        view.getPageCache().put(key, String.valueOf(num));
    }

    /**
     * Colours each count label by its card index: grey for a zero count, which opens nothing, else the link colour.
     */
    public static void colorDetail(List<Integer> list, IFormView view) {
        for (int index = 0; index < list.size(); index++) {
            Map<String, Object> style = new LinkedHashMap<>(2);
            // A zero count takes COLOR_ZERO and anything else takes COLOR_NUM.
            style.put("fc", list.get(index) == 0 ? COLOR_ZERO : COLOR_NUM);
            view.updateControlMetadata(WorkBenchConstants.LABEL_NUM + index, style);
        }
    }

    /**
     * Runs the form's refresh when the clicked key is the refresh control.
     */
    public static void isRefresh(String field, IFormView view) {
        if (WorkBenchConstants.REFRESH.equals(field)) {
            view.invokeOperation("refresh");
        }
    }

    /**
     * Draws one series, named by the title, holding the items.
     */
    public static void setPieChart(PieChart pieChart, String title, ItemValue[] itemValues) {
        // The old data is cleared first so a redraw does not stack a second series.
        pieChart.clearData();
        pieChart.createPieSeries(title).setData(itemValues);
    }

    /**
     * One item an application type: its name and the number of applications.
     */
    public static ItemValue[] getFaBillItemValue(Map<String, List<DynamicObject>> faBillMap) {
        Map<String, String> names = applyFormTypeNames();
        // Items follow the A, B, C order of applyFormTypeNames. A type missing from the map counts
        // 0, and map keys outside A, B, C are ignored.
        return names.entrySet().stream().map(type -> new ItemValue(type.getValue(), count(faBillMap, type.getKey())))
                .toArray(ItemValue[]::new);
    }

    /**
     * Shows the number of applications of each type in its detail label.
     */
    public static void detailValueAssignment(Map<String, List<DynamicObject>> faBillMap, IFormView view) {
        for (String type : applyFormTypeNames().keySet()) {
            // Label keys use the lowercased type; for example, "A" gives LABEL_APPLY + "a".
            view.<Label>getControl(WorkBenchConstants.LABEL_APPLY + type.toLowerCase())
                    .setText(String.valueOf(count(faBillMap, type)));
        }
    }

    /**
     * One item a control class: private ("1") and public ("0") certificates with their numbers.
     */
    public static ItemValue[] getInCerTypeItemValue(Map<String, List<DynamicObject>> inCerMap) {
        Map<String, String> names = controlClassifyNames();
        return names.entrySet().stream().map(type -> new ItemValue(type.getValue(), count(inCerMap, type.getKey())))
                .toArray(ItemValue[]::new);
    }

    /**
     * Shows the number of certificates of each control class in its detail label.
     */
    public static void inCerTypeValueDetail(Map<String, List<DynamicObject>> inCerMap, IFormView view) {
        for (String type : controlClassifyNames().keySet()) {
            // The control class goes into the key as it is: "1" or "0".
            view.<Label>getControl(WorkBenchConstants.LABEL_CERT + type).setText(String.valueOf(count(inCerMap, type)));
        }
    }

    private static int count(Map<String, List<DynamicObject>> map, String key) {
        // A key that is absent counts 0.
        return map.getOrDefault(key, Collections.emptyList()).size();
    }

    private static Map<String, String> applyFormTypeNames() {
        // Insertion order fixes the order of the chart items and the labels.
        Map<String, String> names = new LinkedHashMap<>(4);
        names.put("A", ResManager.loadKDString("不出国（境）申请单", "CertificateMgListPlugin_0", "sihc-soefam-formplugin"));
        names.put("B", ResManager.loadKDString("因私出国（境）申请单", "CertificateMgListPlugin_1", "sihc-soefam-formplugin"));
        names.put("C", ResManager.loadKDString("因公出国（境）申请单", "CertificateMgListPlugin_2", "sihc-soefam-formplugin"));
        return names;
    }

    private static Map<String, String> controlClassifyNames() {
        Map<String, String> names = new LinkedHashMap<>(2);
        names.put("1", ResManager.loadKDString("因私证照", "WorkBenchFormService_0", "sihc-soefam-business"));
        names.put("0", ResManager.loadKDString("因公证照", "WorkBenchFormService_1", "sihc-soefam-business"));
        return names;
    }
}
