/*
 * Drives a tabbed menu form that opens a list page per filing-status tab and shows a count on each
 * tab's text label. PAGE_MAPPING ties five tab keys to list pages, and TOTAL_FILTER ties five text
 * keys to the filing-status codes each one counts. doTotalData gets the permission filter and the
 * org list in parallel on EXECUTOR_SERVICE. It then runs one query of filingstatus and id and
 * counts each label's statuses in memory. After a refresh_data operation it recounts and triggers
 * refresh_data on the parent view too.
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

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
import kd.sihc.soefam.business.domain.filingspersonmg.FilPersonMgDomainService;
import kd.sihc.soefam.business.formservice.FilPersonListFormService;
import kd.sihc.soefam.common.enums.FilingStatusEnum;
import kd.sihc.soefam.common.utils.PermissionUtils;
import kd.sihc.soefam.formplugin.web.common.AbstractMenuListPlugin;

/**
 * 备案人员管理菜单列表插件
 *
 */
public class FilPersonManageMenuPlugin extends AbstractMenuListPlugin {

    private static final Log LOG = LogFactory.getLog(FilPersonManageMenuPlugin.class);

    static Map<String,String> PAGE_MAPPING = Maps.newHashMapWithExpectedSize(8);
    /**
     * text_recorded counts both RECORDED and PEND_TERM_FILING codes, so a record pending
     * termination is counted there and on text_pendtermfiling; text_alldata counts every enum
     * code.
     */
    public static Map<String, List<String>> TOTAL_FILTER = Maps.newHashMapWithExpectedSize(3);
    private static final FilPersonMgDomainService PERSON_MG_DOMAIN_SERVICE = FilPersonMgDomainService.init();
    private static final FilPersonListFormService PERSON_LIST_FORM_SERVICE =
            new FilPersonListFormService();
    /**
     * Public pool of 16 threads named after this class, created when the class loads.
     */
    public static final ExecutorService EXECUTOR_SERVICE =
            ThreadPools.newExecutorService(FilPersonManageMenuPlugin.class.getName(), 16);

    static {
        PAGE_MAPPING.put("tab_alldata","soefam_filpermannolimit");
        PAGE_MAPPING.put("tab_unregistered","soefam_filpermannofil");
        PAGE_MAPPING.put("tab_recorded","soefam_filpermanlarfil");
        PAGE_MAPPING.put("tab_pendtermfiling","soefam_filpermanpenterfil");
        PAGE_MAPPING.put("tab_cancelfiling","soefam_filpermanlarterfil");
        TOTAL_FILTER.put("text_alldata", Arrays.stream(FilingStatusEnum.values())
                .map(filingStatusEnum -> filingStatusEnum.code).collect(Collectors.toList()));
        TOTAL_FILTER.put("text_unregistered", Collections.singletonList(FilingStatusEnum.UNREGISTERED.code));
        TOTAL_FILTER.put("text_recorded", Arrays.asList(FilingStatusEnum.RECORDED.code,
            FilingStatusEnum.PEND_TERM_FILING.code));
        TOTAL_FILTER.put("text_pendtermfiling", Collections.singletonList(FilingStatusEnum.PEND_TERM_FILING.code));
        TOTAL_FILTER.put("text_cancelfiling", Collections.singletonList(FilingStatusEnum.CANCEL_FILING.code));
    }

    /**
     * Field tree of the soefam_filpermenu form; its Items give the display name for each text key.
     */
    private static final Map<String, Object> PERSON_MG_MENU_META =
            EntityMetadataUtil.getBillFieldTreeByNumber("soefam_filpermenu");
    @Override
    public Map<String, String> getPageMapping(){return PAGE_MAPPING;}

    @Override
    public String defaultActiveKey() {
        Object activeMenuKey = this.getView().getFormShowParameter().getCustomParam("activeTabMenu");
        // An activeTabMenu param, as passed on by FilPersonManageMenuListPlugin, picks the first
        // tab shown; otherwise tab_alldata.
        return activeMenuKey != null ? activeMenuKey.toString() : "tab_alldata";
    }

    @Override
    public String getActiveStyle() {
        // Returns a fixed style string for the selected tab as is; getNoActiveStyle returns the
        // one for the other tabs.
        return "eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbiAgY29sb3I6IHZhcigtLXRoZW1lLWNvbG9yKTtcbiAgYm9yZGVyLWJvdHRvbTogMnB4IHNvbGlkIHZhcigtLXRoZW1lLWNvbG9yKSAhaW1wb3J0YW50O1xufVxuIn0=";
    }

    @Override
    public String getNoActiveStyle() {
        return "eyJ0eXBlIjowLCJjb250ZW50IjoiJDpob3ZlcntcbiAgY29sb3I6IHZhcigtLXRoZW1lLWNvbG9yKTtcbiAgYm9yZGVyLWJvdHRvbTogMnB4IHNvbGlkIHZhcigtLXRoZW1lLWNvbG9yKSAhaW1wb3J0YW50O1xufVxuIn0=";
    }

    @Override
    public void refreshParentView() {
        // Only when opened inside a parent: runs the parent's refresh_data and sends the parent's
        // pending actions so its updated labels reach the client.
        if (this.getView().getParentView() != null) {
            this.getView().getParentView().invokeOperation("refresh_data");
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    @Override
    protected void showList(String pageName,String targetKey) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        // recpersontype and filingstatus are forwarded only when targetKey equals activeTabMenu.
        // With activeTabMenu tab_recorded, for example, opening tab_alldata passes neither, so the
        // preset filter stays with the requested tab.
        Optional.ofNullable(this.getView().getFormShowParameter().getCustomParam("activeTabMenu")).ifPresent(tabKey -> {
            if (tabKey.equals(targetKey)) {
                Optional.ofNullable(this.getView()
                    .getFormShowParameter().getCustomParam("recpersontype")).ifPresent(
                    personType -> parameter.setCustomParam("recpersontype", personType));
                Optional.ofNullable(this.getView()
                    .getFormShowParameter().getCustomParam("filingstatus")).ifPresent(
                        filingStatus -> parameter.setCustomParam("filingstatus", filingStatus));
            }
        });
        parameter.setBillFormId(pageName);
        parameter.getOpenStyle().setTargetKey("filingslist");
        parameter.setFormId("bos_list");
        this.getView().showForm(parameter);
    }

    @Override
    public void doTotalData() {
        Object metaItems = PERSON_MG_MENU_META.get("Items");
        Map<String, String> elementNameMap = new HashMap<>(8);
        for (HashMap<String, String> item : (List<HashMap<String, String>>) metaItems) {
            elementNameMap.put(item.get("Id"), item.get("Name"));
        }
        LOG.info("CertificateReceivedMenuPlugin.doTotalData elementNameMap : {}", elementNameMap);
        String appId = this.getView().getFormShowParameter().getAppId();
        Object[] params = new Object[]{RequestContext.get().getCurrUserId(),
            AppMetadataCache.getAppInfo(appId == null ? "soefam" : appId).getId(),
                "soefam_filpermanage", "47150e89000000ac", Collections.emptyMap()};
        // Both lookups start at once and are awaited in turn; a failed or interrupted lookup is
        // logged and leaves its result null.
        Future<QFilter> permissionFuture = EXECUTOR_SERVICE.submit(() -> PermissionUtils.getPermissionQFilter(params));
        Future<List<Long>> userOrgFilterFuture = EXECUTOR_SERVICE.submit(PERSON_LIST_FORM_SERVICE::getUserOrgFilter);
        QFilter permission = null;
        try {
            permission = permissionFuture.get();
        } catch (InterruptedException ex) {
            LOG.error("CertificateReceivedMenuPlugin.doTotalData permission InterruptedException ", ex);
        } catch (ExecutionException ex) {
            LOG.error("CertificateReceivedMenuPlugin.doTotalData permission ExecutionException", ex);
        }
        LOG.info("FilPersonManageMenuPlugin.doTotalData permission : {}", permission);
        List<Long> userOrgFilter = null;
        try {
            userOrgFilter = userOrgFilterFuture.get();
        } catch (InterruptedException ex) {
            LOG.error("CertificateReceivedMenuPlugin.doTotalData userOrgFilter InterruptedException ", ex);
        } catch (ExecutionException ex) {
            LOG.error("CertificateReceivedMenuPlugin.doTotalData userOrgFilter ExecutionException", ex);
        }
        QFilter permFilter = null;
        // The org list only decides whether the org permission filter is built.
        if (userOrgFilter != null) {
            permFilter = PermissionUtils.getUserHasPermOrgs("soefam_filpermanage", "org");
        }
        // One filter for the query: the init-data condition, then the permission filter and, when
        // built, the org filter.
        QFilter initDataFilter = new QFilter("initdatasource", "=", "1");
        initDataFilter.and(new QFilter("initstatus", "=", "2"));
        QFilter notInitDataFilter = new QFilter("initdatasource", "!=", "1");
        initDataFilter.or(notInitDataFilter);
        initDataFilter.and(permission);
        if (permFilter != null) {
            initDataFilter.and(permFilter);
        }
        // One query serves all five labels and fetches only filingstatus and id.
        DynamicObjectCollection filPersonQueryList = PERSON_MG_DOMAIN_SERVICE
            .queryOriginalCollection("filingstatus,id", initDataFilter.toArray());
        for (Map.Entry<String, List<String>> next : TOTAL_FILTER.entrySet()) {
            List<String> filterStatusList = next.getValue();
            // Counts rows whose status string is in the label's list. For example, rows with the
            // RECORDED, PEND_TERM_FILING and UNREGISTERED codes give text_recorded 2 and
            // text_pendtermfiling 1.
            long totalNum = filPersonQueryList.stream().filter(dynamicObject -> {
                String filingStatus = dynamicObject.getString("filingstatus");
                return filterStatusList.contains(filingStatus);
            }).count();
            callTotalData(elementNameMap, next.getKey(), totalNum);
        }
    }

    /**
     * 调用小计方法
     *
     * @param elementNameMap 元素map
     * @param key 元数据key
     * @param totalNum 数据数量
     */
    private void callTotalData(Map<String, String> elementNameMap, String key, long totalNum) {
        LOG.info("CertificateReceivedMenuPlugin.callTotalData key : {}, totalNum : {} , elementNameMap : {}",
                key, totalNum, elementNameMap);
        // Label text is the name plus the count, e.g. name X with 3 rows gives "X ( 3 ) ".
        this.getView().getModel().setValue(key, elementNameMap.get(key) + " ( " + totalNum + " ) ");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("refresh_data".equals(operateKey)) {
            // Recounts first, then refreshes the parent directly in the same way as
            // refreshParentView.
            doTotalData();
            if (this.getView().getParentView() != null) {
                this.getView().getParentView().invokeOperation("refresh_data");
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }
}
