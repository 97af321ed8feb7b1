/*
 * Drives a menu form whose flex panels each show a count label and open a page into the
 * filingslist container. PAGE_MAPPING ties each flexactiveN panel to a page, and TOTAL_FILTER ties
 * each activelabelN label to an entity and a base filter. doTotalData checks the user's permission
 * per entity and hides panels the user may not see, moving the default panel off them. It records
 * each allowed page in hasAuthorPageMap and writes each label as its name plus a count of matching
 * ids. showList opens a page only after doTotalData has recorded it, and a refresh_data operation
 * reruns the counts.
 */
package kd.sihc.soefam.formplugin.web.filingspersonmg.list;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sihc.soefam.business.formservice.FilPersonListFormService;
import kd.sihc.soefam.common.enums.FilingStatusEnum;
import kd.sihc.soefam.common.utils.PermissionUtils;
import kd.sihc.soefam.formplugin.web.common.AbstractMenuListPlugin;

/**
 * 备案人员管理菜单列表插件
 *
 */
public class FilPersonManageMenuListPlugin extends AbstractMenuListPlugin {

    private static final Log LOG = LogFactory.getLog(FilPersonManageMenuListPlugin.class);

    /**
     * Public and mutable; filled once in the static block and returned by getPageMapping.
     */
    public static Map<String,String> PAGE_MAPPING = Maps.newHashMapWithExpectedSize(8);
    /**
     * Each label key maps to the entity to count and that count's base filter; the activelabel0
     * filter accepts every FilingStatusEnum code.
     */
    public static Map<String, Map.Entry<String,QFilter>> TOTAL_FILTER = Maps.newHashMapWithExpectedSize(3);

    /**
     * Field tree of the soefam_filpermanagemenu form, loaded once per class; its Items give the
     * display name for each control id used in the labels.
     */
    private static final Map<String, Object> PERSON_MG_MENU_META =
            EntityMetadataUtil.getBillFieldTreeByNumber("soefam_filpermanagemenu");

    /**
     * 人员列表服务
     */
    private static final FilPersonListFormService filPersonListFormService = new FilPersonListFormService();

    /**
     * Starts as flexactive0; setDefaultActiveKey clears it when that panel is hidden and, while it
     * is null, sets it to the next permitted panel.
     */
    private volatile String defaultActiveKey = "flexactive0";
    /**
     * Pages the user may open; doTotalData fills it and showList checks it, and this plugin only
     * ever adds entries.
     */
    private Map<String, String> hasAuthorPageMap = Maps.newHashMapWithExpectedSize(8);

    static {
        PAGE_MAPPING.put("flexactive0","soefam_filpermenu");
        PAGE_MAPPING.put("flexactive1","soefam_filperlist");
        PAGE_MAPPING.put("flexactive2","soefam_filingperpenter");
        TOTAL_FILTER.put("activelabel0", Maps.immutableEntry("soefam_filpermanage", new QFilter("filingstatus", "in",
            Arrays.stream(FilingStatusEnum.values()).map(filingStatusEnum -> filingStatusEnum.code).collect(Collectors.toList()))));
        TOTAL_FILTER.put("activelabel1", Maps.immutableEntry("soefam_filperlist", new QFilter("listtype", "=", "1")));
        TOTAL_FILTER.put("activelabel2", Maps.immutableEntry("soefam_filingperpenter", new QFilter("listtype", "=", "2")));
    }

    @Override
    public Map<String, String> getPageMapping(){return PAGE_MAPPING;}

    @Override
    public String defaultActiveKey() {
        Object activeMenuKey = this.getView().getFormShowParameter().getCustomParams().get("defaultActiveMenu");
        // A defaultActiveMenu custom param wins; otherwise the field is returned, which is null if
        // doTotalData found no permitted panel at or after the hidden default.
        return activeMenuKey != null ? activeMenuKey.toString() : defaultActiveKey;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {super.preOpenForm(args);}

    @Override
    public void doTotalData() {
        super.doTotalData();
        Object metaItems = PERSON_MG_MENU_META.get("Items");
        Map<String, String> elementNameMap = new HashMap<>(8);
        // Items is cast to a list of string maps, and each item maps its Id to its Name, so a key
        // such as activelabel1 resolves to that label's name.
        for (HashMap<String, String> item : (List<HashMap<String, String>>) metaItems) {
            elementNameMap.put(item.get("Id"), item.get("Name"));
        }
        // Built once and ANDed into every count: it combines initdatasource 1 with initstatus 2,
        // or any initdatasource other than 1.
        QFilter initDataFilter = new QFilter("initdatasource", "=", "1");
        initDataFilter.and(new QFilter("initstatus", "=", "2"));
        QFilter notInitDataFilter = new QFilter("initdatasource", "!=", "1");
        initDataFilter.or(notInitDataFilter);
        // The org list is fetched on EXECUTOR_SERVICE and awaited at once. Its value only decides
        // whether permFilter is built; on interruption or failure it stays null and no org filter
        // is added.
        Future<List<Long>> userOrgFilterFuture =
                EXECUTOR_SERVICE.submit(filPersonListFormService::getUserOrgFilter);
        List<Long> userOrgFilter = null;
        try {
            userOrgFilter = userOrgFilterFuture.get();
        } catch (InterruptedException ex) {
            LOG.error("FilPersonManageMenuListPlugin.doTotalData userOrgFilter InterruptedException ", ex);
        } catch (ExecutionException ex) {
            LOG.error("FilPersonManageMenuListPlugin.doTotalData userOrgFilter ExecutionException", ex);
        }
        QFilter permFilter = null;
        if (userOrgFilter != null) {
            // Org permission filter on the org field of soefam_filpermanage, added to every count
            // below.
            permFilter = PermissionUtils.getUserHasPermOrgs("soefam_filpermanage", "org");
        }
        int index = 0;
        // index counts entries in the map's iteration order and names the flexactiveN panel handed
        // to setDefaultActiveKey.
        for (Map.Entry<String,Map.Entry<String,QFilter>> next : TOTAL_FILTER.entrySet()) {
            String key = next.getKey();
            Map.Entry<String,QFilter> entry = next.getValue();
            boolean hasPerm =
                    PermissionUtils.checkPermission(entry.getKey(), "47150e89000000ac");
            LOG.info("FilPersonManageMenuListPlugin.doTotalData metaKey : {} , hasPerm : {}", entry.getKey(), hasPerm);
            // Without permission, the panel is hidden and neither page nor count is recorded;
            // index still advances so the next entry maps to the next panel.
            if (setDefaultActiveKey(index, hasPerm)) {
                index++;
                continue;
            }
            index++;
            // The soefam_filpermanage entity is counted, but its panel opens the soefam_filpermenu
            // form, so that form name is what showList must find.
            if ("soefam_filpermanage".equals(entry.getKey())) hasAuthorPageMap.put("soefam_filpermenu","soefam_filpermenu");
            else hasAuthorPageMap.put(entry.getKey(), entry.getKey());
            String appId = this.getView().getFormShowParameter().getAppId();
            Object[] params = new Object[]{RequestContext.get().getCurrUserId(),
                    AppMetadataCache.getAppInfo(appId == null ? "soefam" : appId).getId(), entry.getKey(), "47150e89000000ac", Collections.emptyMap()};
            QFilter permission = PermissionUtils.getPermissionQFilter(params);
            QFilter qFilter = entry.getValue();
            // QFilter.and changes the filter it is called on, so copying keeps the static filter
            // in TOTAL_FILTER from gathering permission conditions on every run.
            QFilter copyQFilter = qFilter.copy();
            copyQFilter.and(permission);
            if (permFilter != null) {
                copyQFilter.and(permFilter);
            }
            copyQFilter.and(initDataFilter);
            // Only ids are selected; the count is the size of the returned collection.
            DynamicObjectCollection queryList = QueryServiceHelper.query(entry.getKey(),
                    "id", copyQFilter.toArray());
            callTotalData(elementNameMap, key, queryList);
        }
    }

    /**
     * 调用小计方法
     *
     * @param elementNameMap 元素map
     * @param key 元数据key
     * @param queryList 查询返回数据集合
     */
    private void callTotalData(Map<String, String> elementNameMap, String key, DynamicObjectCollection queryList) {
        // The label is the control's name plus the count, e.g. name X with 5 rows gives "X ( 5 )
        // "; a key absent from Items gives "null ( 5 ) ".
        this.getView().getModel().setValue(key, elementNameMap.get(key) + " ( " +
                queryList.size() + " ) ");
    }

    /**
     * 设置默认激活key
     * @param index 菜单索引
     * @param hasPerm 是否有权限
     * @return true/false
     */
    private boolean setDefaultActiveKey(int index, boolean hasPerm) {
        // Example: default flexactive0 and index 0 without permission clears the default and hides
        // flexactive0; at index 1 with permission the default becomes flexactive1.
        if (!hasPerm) {
            if (defaultActiveKey != null && defaultActiveKey.equals("flexactive" + index)) {
                defaultActiveKey = null;
            }
            this.getView().setVisible(Boolean.FALSE, "flexactive" + index);
            LOG.info("FilPersonManageMenuListPlugin.setDefaultActiveKey index : {} ", index);
            return true;
        }
        if (defaultActiveKey == null) {
            defaultActiveKey = "flexactive" + index;
        }
        return false;
    }

    @Override
    protected void showList(String pageName,String targetKey) {
        // Pages not recorded in hasAuthorPageMap open nothing, which covers every page until
        // doTotalData has run.
        if (!hasAuthorPageMap.containsKey(pageName)) return;
        if ("soefam_filpermenu".equals(pageName)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey("filingslist");
            parameter.setFormId(pageName);
            // The soefam_filpermenu form gets the activeTabMenu, recpersontype and filingstatus
            // params this form was opened with, each only if present; FilPersonManageMenuPlugin
            // reads these same keys.
            Optional.ofNullable(this.getView().getFormShowParameter().getCustomParam("activeTabMenu")).ifPresent(
                tabKey -> parameter.setCustomParam("activeTabMenu", tabKey));
            Optional.ofNullable(this.getView().getFormShowParameter().getCustomParam("recpersontype")).ifPresent(
                tabKey -> parameter.setCustomParam("recpersontype", tabKey));
            Optional.ofNullable(this.getView().getFormShowParameter().getCustomParam("filingstatus")).ifPresent(
                    filingStatus -> parameter.setCustomParam("filingstatus", filingStatus));
            this.getView().showForm(parameter);
        } else {
            // Every other page opens as a bos_list list of that page's entity in the same
            // container.
            ListShowParameter parameter = new ListShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey("filingslist");
            parameter.setBillFormId(pageName);
            parameter.setFormId("bos_list");
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // refresh_data, which FilPersonManageMenuPlugin invokes on its parent view, recounts all
        // labels.
        if ("refresh_data".equals(operateKey)) {
            doTotalData();
        }
    }
}
