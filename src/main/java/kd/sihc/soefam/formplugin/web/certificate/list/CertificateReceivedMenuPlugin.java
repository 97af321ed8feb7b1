/*
 * Drives a left-hand menu of four certificate tabs. PAGE_MAPPING ties each tab key to the list
 * form shown in the "filingslist" container, and TOTAL_FILTER ties each count label to a status
 * field and the values it counts. doTotalData fetches the permission filter and the user's org
 * list at the same time on EXECUTOR_SERVICE and builds one filter for published data. It then
 * loads stockstatus and managestatus for the matching certificates in a single query, counts each
 * label's rows in memory and writes "Name ( n ) " into the label. A "refresh_data" operation
 * recounts and passes the same operation on to the parent view.
 */
package kd.sihc.soefam.formplugin.web.certificate.list;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.sihc.soefam.business.domain.certificate.CertificateMgDomainService;
import kd.sihc.soefam.business.formservice.FilPersonListFormService;
import kd.sihc.soefam.common.enums.CertManageStatusEnum;
import kd.sihc.soefam.common.enums.CertStockStatusEnum;
import kd.sihc.soefam.common.utils.PermissionUtils;
import kd.sihc.soefam.common.utils.StopWatchUtils;
import kd.sihc.soefam.formplugin.web.common.AbstractMenuListPlugin;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 证件接收情况菜单树
 */
public class CertificateReceivedMenuPlugin extends AbstractMenuListPlugin {

    private static final Log LOG = LogFactory.getLog(CertificateReceivedMenuPlugin.class);

    /**
     * 页签 key ->listpage id
     */
    static Map<String, String> PAGE_MAPPING = Maps.newHashMapWithExpectedSize(8);


    /**
     * 总数计算key ->实体字段名称与需统计的状态值
     */
    public static Map<String, Map.Entry<String, List<String>>> TOTAL_FILTER = Maps.newHashMapWithExpectedSize(3);

    private static final CertificateMgDomainService CERTIFICATEMGDOMAINSERVICE = CertificateMgDomainService.init();

    private static final FilPersonListFormService filPersonListFormService = new FilPersonListFormService();

    /**
     * 菜单页面的元数据信息，其中 Items 为各元素的 Id 与 Name
     */
    private static final Map<String, Object> PERSON_MG_MENU_META = EntityMetadataUtil.getBillFieldTreeByNumber("soefam_certificaterecmenu");

    /**
     * This static field hides the base class field of the same name, so doTotalData submits its
     * work to this pool of 16 threads registered under this class's name.
     */
    public static final ExecutorService EXECUTOR_SERVICE = ThreadPools.newExecutorService(CertificateReceivedMenuPlugin.class.getName(), 16);

    static {
        PAGE_MAPPING.put("tabnolimit", "soefam_certificatereceive");

        PAGE_MAPPING.put("tablend", "soefam_certificatelend");

        PAGE_MAPPING.put("tabreturn", "soefam_certificatereturn");

        PAGE_MAPPING.put("tabshipout", "soefam_certificateshipout");

        // "text_nolimit" counts both STATUS_IN and STATUS_TOOUT, so its total always includes the
        // rows counted by "text_shipout".
        TOTAL_FILTER.put("text_nolimit", Maps.immutableEntry("stockstatus", Arrays.asList(CertStockStatusEnum.STATUS_IN.getKey(), CertStockStatusEnum.STATUS_TOOUT.getKey())));

        TOTAL_FILTER.put("text_lend", Maps.immutableEntry("managestatus", Collections.singletonList(CertManageStatusEnum.STATUS_TOLENTOUT.getKey())));

        TOTAL_FILTER.put("text_return", Maps.immutableEntry("managestatus", Collections.singletonList(CertManageStatusEnum.STATUS_TORETURN.getKey())));

        TOTAL_FILTER.put("text_shipout", Maps.immutableEntry("stockstatus", Collections.singletonList(CertStockStatusEnum.STATUS_TOOUT.getKey())));
    }


    @Override
    public Map<String, String> getPageMapping() {
        return PAGE_MAPPING;
    }

    @Override
    public String defaultActiveKey() {
        Object activeMenuKey = this.getView().getFormShowParameter().getCustomParam("activeStatusInMenu");
        // A caller can preselect a tab through the "activeStatusInMenu" custom parameter; a value
        // that is not a PAGE_MAPPING key makes the base class look up a null page id.
        return activeMenuKey != null ? activeMenuKey.toString() : "tabnolimit";
    }

    @Override
    public String getActiveStyle() {
        // This overrides the base class style and is passed unchanged as the "cstyles" metadata of
        // the selected menu control.
        return "eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbiAgY29sb3I6IHZhcigtLXRoZW1lLWNvbG9yKTtcbiAgYm9yZGVyLWJvdHRvbTogMnB4IHNvbGlkIHZhcigtLXRoZW1lLWNvbG9yKSAhaW1wb3J0YW50O1xufVxuIn0=";
    }

    @Override
    public String getNoActiveStyle() {
        return "eyJ0eXBlIjowLCJjb250ZW50IjoiJDpob3ZlcntcbiAgY29sb3I6IHZhcigtLXRoZW1lLWNvbG9yKTtcbiAgYm9yZGVyLWJvdHRvbTogMnB4IHNvbGlkIHZhcigtLXRoZW1lLWNvbG9yKSAhaW1wb3J0YW50O1xufVxuIn0=";
    }

    @Override
    public void refreshParentView() {
        // A top-level menu has no parent; sendFormAction sends the refresh queued on the parent
        // view out with this response.
        if (getView().getParentView() != null) {
            getView().getParentView().invokeOperation("refresh_data");
            getView().sendFormAction(this.getView().getParentView());
        }
    }

    @Override
    public void doTotalData() {
        final StopWatch stopWatch = StopWatchUtils.startWatchTime();
        // The Id-to-Name map lets each count label keep its metadata name as a prefix; the cast
        // assumes that Items is a list of string maps.
        Object metaItems = PERSON_MG_MENU_META.get("Items");
        Map<String, String> elementNameMap = new HashMap<>(8);
        for (HashMap<String, String> item : ((List<HashMap<String, String>>) metaItems)) {
            elementNameMap.put(item.get("Id"), item.get("Name"));
        }
        String appId = this.getView().getFormShowParameter().getAppId();

        // The parameters are the current user, the app's id (falling back to "soefam" when the
        // show parameter has none), the certificate entity, a fixed id string and an empty map.
        Object[] params = new Object[]{RequestContext.get().getCurrUserId(), AppMetadataCache.getAppInfo(appId != null ? appId : "soefam").getId(), "soefam_certificate", "47150e89000000ac", Collections.emptyMap()};
        // Both lookups run at the same time, and each get call below blocks until its task
        // finishes.
        Future<QFilter> permissionFuture = EXECUTOR_SERVICE.submit(() -> PermissionUtils.getPermissionQFilter(params));

        Future<List<Long>> userOrgFilterFuture = EXECUTOR_SERVICE.submit((Callable<List<Long>>) filPersonListFormService::getUserOrgFilter);

        // 操作权限
        QFilter permission = null;
        try {
            // On interruption or failure the error is only logged, and counting goes on with
            // permission left as null.
            permission = permissionFuture.get();
        } catch (InterruptedException e) {
            LOG.error("CertificateReceivedMenuPlugin.doTotalData permission InterruptedException ", e);
        } catch (ExecutionException e) {
            LOG.error("CertificateReceivedMenuPlugin.doTotalData permission ExecutionException", e);
        }
        LOG.info("CertificateReceivedMenuPlugin.doTotalData permission : {}", permission);

        // 更新后权限组织过滤
        List<Long> userOrgFilter = null;
        try {
            userOrgFilter = userOrgFilterFuture.get();
        } catch (InterruptedException e) {
            LOG.error("CertificateReceivedMenuPlugin.doTotalData userOrgFilter InterruptedException ", e);
        } catch (ExecutionException e) {
            LOG.error("CertificateReceivedMenuPlugin.doTotalData userOrgFilter ExecutionException", e);
        }

        QFilter orgFilter = null;
        // The org filter is built only when the org lookup returned a list; if it returned null,
        // the query runs without an org condition.
        if (userOrgFilter != null) {
            // 行政组织过滤条件
            orgFilter = PermissionUtils.getUserHasPermOrgs("soefam_certificate", "org");
        }

        // 只获取发布数据
        QFilter initDataFilter = new QFilter("initdatasource", "=", "1");
        initDataFilter.and(new QFilter("initstatus", "=", "2"));
        QFilter notInitDataFilter = new QFilter("initdatasource", "!=", "1");
        initDataFilter.or(notInitDataFilter);
        // 权限过滤
        initDataFilter.and(permission);
        // 行政组织兼容
        if (orgFilter != null) {
            initDataFilter.and(orgFilter);
        }
        // A single query selects only the two status fields, and every label is counted from this
        // list, so a new TOTAL_FILTER entry must use one of these fields.
        DynamicObjectCollection certificateQueryList = CERTIFICATEMGDOMAINSERVICE.queryOriginalCollection("stockstatus,managestatus", initDataFilter.toArray());

        for (Map.Entry<String, Map.Entry<String, List<String>>> next : TOTAL_FILTER.entrySet()) {
            Map.Entry<String, List<String>> filterMap = next.getValue();
            // 全量数据过滤查询
            long totalNum = certificateQueryList.stream().filter(dynamicObject -> {
                String status = dynamicObject.getString(filterMap.getKey());
                return filterMap.getValue().contains(status);
            }).count();
            callTotalData(elementNameMap, next.getKey(), totalNum);
        }
        StopWatchUtils.stopWatchTime(stopWatch, CertificateReceivedMenuPlugin.class, "initTabPage", null);
    }

    @Override
    protected void showList(String pageName, String actionKey) {
        ListShowParameter parameter = new ListShowParameter();
        // Each tab opens as a bos_list form inside the same "filingslist" container, with the page
        // id as the bill form.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("filingslist");
        parameter.setBillFormId(pageName);
        parameter.setFormId("bos_list");
        getView().showForm(parameter);
    }


    /**
     * @param elementNameMap 页面元素名称map
     * @param key            action key
     * @param totalNum       总数
     */
    private void callTotalData(Map<String, String> elementNameMap, String key, long totalNum) {
        // For a label named "Name" with a total of 5 the text becomes "Name ( 5 ) "; a key that is
        // missing from the metadata shows "null ( 5 ) ".
        getView().getModel().setValue(key, elementNameMap.get(key) + " ( " + totalNum + " ) ");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // This plugin invokes the same operation on its parent view, so a parent that runs this
        // plugin also recounts and passes the refresh further up.
        if ("refresh_data".equals(operateKey)) {
            doTotalData();
            // As in refreshParentView, a menu shown without a parent view skips the parent refresh.
            if (getView().getParentView() != null) {
                getView().getParentView().invokeOperation("refresh_data");
                getView().sendFormAction(getView().getParentView());
            }
        }

    }
}
