/*
 * Builds the certificate management menu page: each menu entry opens a certificate list inside the
 * "filingslist" container, and the menu labels show how many certificates are in each stock state.
 * doTotalData runs two lookups in parallel on the inherited executor, one for the user's data
 * permission filter and one for the user's orgs, then joins their results. It then loads the
 * stockstatus of every visible certificate in one query and counts each TOTAL_FILTER group in
 * memory. The "refresh_data" operation recomputes the counts. The static maps are filled once when
 * the class loads and are shared by every instance.
 */
package kd.sihc.soefam.formplugin.web.certificate.list;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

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
import kd.sihc.soefam.business.domain.certificate.CertificateMgDomainService;
import kd.sihc.soefam.business.formservice.FilPersonListFormService;
import kd.sihc.soefam.common.enums.CertStockStatusEnum;
import kd.sihc.soefam.common.utils.PermissionUtils;
import kd.sihc.soefam.common.utils.StopWatchUtils;
import kd.sihc.soefam.formplugin.web.common.AbstractMenuListPlugin;

import org.apache.commons.lang3.time.StopWatch;

public class CertificateMgMenuPlugin extends AbstractMenuListPlugin {

    private static final Log LOG = LogFactory.getLog(CertificateMgMenuPlugin.class);
    /**
     * Maps each menu element key to the form number that showList opens for it; the base class
     * reads it through getPageMapping.
     */
    public static  Map<String, String> PAGE_MAPPING = Maps.newHashMapWithExpectedSize(8);
    /**
     * Maps each count label key to the stock status keys it counts; activelabel1 covers two
     * statuses, so "in" and "to be lent out" certificates are both counted as stocked.
     */
    public static  Map<String,List<String>> TOTAL_FILTER = Maps.newHashMapWithExpectedSize(3);
    private static final CertificateMgDomainService CERTIFICATEMGDOMAINSERVICE = CertificateMgDomainService.init();
    /**
     * Field tree of the menu form metadata, read once per class load; its "Items" list supplies
     * the display name of each label control.
     */
    private static final Map<String, Object> CERTIFICATE_MENU_META = EntityMetadataUtil.getBillFieldTreeByNumber("soefam_certificatemenu");
    private static final FilPersonListFormService filPersonListFormService = new FilPersonListFormService();

    static {
        //证照信息列表
        PAGE_MAPPING.put("flexactive0", "soefam_certificatedidno");
        //证照入库登记列表
        PAGE_MAPPING.put("flexactive1", "soefam_certificaterecmenu");
        //证照出库管理列表
        PAGE_MAPPING.put("flexactive2", "soefam_certificateout");
        //待入库
        TOTAL_FILTER.put("activelabel0", Collections.singletonList(CertStockStatusEnum.STATUS_NOTIN.getKey()));
        //已入库
        TOTAL_FILTER.put("activelabel1", Arrays.asList(CertStockStatusEnum.STATUS_IN.getKey(), CertStockStatusEnum.STATUS_TOOUT.getKey()));
        //已出库
        TOTAL_FILTER.put("activelabel2", Collections.singletonList(CertStockStatusEnum.STATUS_OUT.getKey()));
    }

    @Override
    public Map<String, String> getPageMapping() {
        return PAGE_MAPPING;
    }

    @Override
    public String defaultActiveKey() {
        // A "defaultActiveMenu" custom parameter from the caller wins; with none, the menu opens
        // on flexactive1, the receipt registration list.
        Object activeMenuKey = getView().getFormShowParameter().getCustomParams().get("defaultActiveMenu");
        return (activeMenuKey != null) ? activeMenuKey.toString() : "flexactive1";
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
    }

    @Override
    public void doTotalData() {
        super.doTotalData();
        StopWatch stopWatch = StopWatchUtils.startWatchTime();
        LOG.info("CertificateMgMenuPlugin.doTotalData init");

        // Builds an id-to-name lookup so that callTotalData can prefix each count with the label's
        // configured name.
        Object metaItems = CERTIFICATE_MENU_META.get("Items");
        Map<String, String> elementNameMap = new HashMap<>(8);
        for (HashMap<String, String> item : (List<HashMap<String, String>>)metaItems) {
            elementNameMap.put(item.get("Id"), item.get("Name"));
        }
        String appId = getView().getFormShowParameter().getAppId();
        // Arguments for the permission lookup: the current user, the app id (falling back to the
        // "soefam" app when the show parameter carries none), the certificate entity and a fixed
        // permission item number.
        Object[] params = new Object[]{
                RequestContext.get().getCurrUserId(),
                AppMetadataCache.getAppInfo(appId != null ? appId : "soefam").getId(),
                "soefam_certificate",
                "47150e89000000ac",
                Collections.emptyMap()
        };
        // Both lookups are submitted before either get(), so they run at the same time; if one
        // fails or is interrupted, the error is logged and that result stays null instead of
        // stopping the count.
        Future<QFilter> permissionFuture = EXECUTOR_SERVICE.submit(
                () -> PermissionUtils.getPermissionQFilter(params));
        Future<List<Long>> userOrgFilterFuture = EXECUTOR_SERVICE.submit((Callable<List<Long>>) filPersonListFormService::getUserOrgFilter);
        QFilter permission = null;
        try {
            permission = permissionFuture.get();
        }catch (InterruptedException ex){
            LOG.error("CertificateMgMenuPlugin.doTotalData permission InterruptedException ",ex);
        } catch (ExecutionException ex) {
            LOG.error("CertificateMgMenuPlugin.doTotalData permission ExecutionException",ex);
        }
        List<Long> userOrgFilter = null;
        try {
            userOrgFilter = userOrgFilterFuture.get();
        }catch (InterruptedException ex){
            LOG.error("CertificateMgMenuPlugin.doTotalData userOrgFilter InterruptedException ",ex);
        } catch (ExecutionException ex) {
            LOG.error("CertificateMgMenuPlugin.doTotalData userOrgFilter ExecutionException",ex);
        }
        QFilter permFilter = null;
        // The org list is only checked for null here; after a successful org lookup, the user's
        // permitted orgs on the "org" field narrow the query further.
        if (userOrgFilter != null) {
            permFilter = PermissionUtils.getUserHasPermOrgs("soefam_certificate", "org");
        }
        StopWatchUtils.stopWatchTime(stopWatch, CertificateMgMenuPlugin.class,"doTotalData","permission and userOrgFilter");

        //过滤后初始化整理的数据
        QFilter initDataFilter = new QFilter("initdatasource", "=", "1");
        initDataFilter.and(new QFilter("initstatus", "=", "2"));
        QFilter notInitDataFilter = new QFilter("initdatasource", "!=", "1");
        // Rows from initdatasource 1 need initstatus 2, rows from any other source are kept, and
        // the result is then combined with the permission filter and, when present, the org
        // filter.
        initDataFilter.or(notInitDataFilter);
        initDataFilter.and(permission);
        if (permFilter != null) {
            initDataFilter.and(permFilter);
        }
        // Resets the watch so the next timing log covers only the query and counting, not the
        // permission step.
        stopWatch.reset();
        stopWatch.start();
        // Only stockstatus is loaded, because counting needs nothing else; one query serves all
        // three labels.
        DynamicObjectCollection certificateQueryList = CERTIFICATEMGDOMAINSERVICE.queryOriginalCollection("stockstatus", initDataFilter.toArray());
        for (Map.Entry<String, List<String>> next : TOTAL_FILTER.entrySet()) {
            List<String> filterStatusList = next.getValue();
            // Each label counts the rows whose status is in its list; with loaded statuses notin,
            // in, toout and out, activelabel0 gets 1, activelabel1 gets 2 and activelabel2 gets 1.
            long totalNum = certificateQueryList.stream().parallel().filter(dynamicObject -> {
                String stockStatus = dynamicObject.getString("stockstatus");
                return filterStatusList.contains(stockStatus);
            }).count();
            callTotalData(elementNameMap, next.getKey(), totalNum);
        }
        StopWatchUtils.stopWatchTime(stopWatch, CertificateMgMenuPlugin.class,"doTotalData","totalData end");
    }

    private void callTotalData(Map<String, String> elementNameMap, String key, long totalNum) {
        // Writes the label as name, a space and the count in parentheses; for a label named
        // "Stocked" with 5 rows the value is "Stocked ( 5 ) ".
        getView().getModel().setValue(key, elementNameMap.get(key) + " ( " + totalNum + " ) ");
    }

    @Override
    protected void showList(String pageName, String targetKey) {
        // The receipt registration page is opened as a plain form, and any "activeStatusInMenu"
        // tab key passed to this menu is handed on to it; every other page is opened as a standard
        // bos_list over the mapped bill form.
        if ("soefam_certificaterecmenu".equals(pageName)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey("filingslist");
            Optional.ofNullable(getView().getFormShowParameter().getCustomParam("activeStatusInMenu")).ifPresent(tabKey -> {
                parameter.setCustomParam("activeStatusInMenu",tabKey);
            });
            parameter.setFormId(pageName);
            getView().showForm(parameter);
        }else {
            ListShowParameter parameter = new ListShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey("filingslist");
            parameter.setBillFormId(pageName);
            parameter.setFormId("bos_list");
            getView().showForm(parameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the "refresh_data" operation reruns the count query; other operations leave the
        // labels as they are.
        if ("refresh_data".equals(operateKey)) {
            doTotalData();
        }
    }
}
