/*
 * Drives the certificate-management list, filling derived columns for each page and opening the
 * registration dialogs after operations. beforePackageData gathers the page's certificate ids,
 * then runs five queries in parallel on a shared pool: recent application types, plus storage,
 * lend, return and outbound records. The results are cached in instance maps that packageData
 * reads, cell by cell, through setPackageData. So beforePackageData must finish for a page before
 * its cells are packaged. afterDoOperation and closedCallBack refresh this list and its parent
 * view, and beforeWriteData rewrites application-type codes in exports into readable names.
 */
package kd.sihc.soefam.formplugin.web.certificate.list;

import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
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

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.sihc.soefam.business.application.external.inte.InternationService;
import kd.sihc.soefam.business.domain.certificate.CertificateMgDomainService;
import kd.sihc.soefam.business.domain.faapply.FaApplyDomainService;
import kd.sihc.soefam.common.utils.StopWatchUtils;

import org.apache.commons.lang3.time.StopWatch;

/**
 * @desc: 证件管理-证件信息列表插件
 */
public class CertificateMgListPlugin extends AbstractListPlugin implements HRExportPlugin {

    /**
     * Shared by all plugin instances, along with the other static services and the pool.
     */
    private static final CertificateMgDomainService CERTIFICATEMGDOMAINSERVICE = CertificateMgDomainService.init();

    private static final FaApplyDomainService APPLYDOMAINSERVICE = new FaApplyDomainService();

    /**
     * Certificate id to its latest storage record; replaced on every page load and read when
     * packaging the "warehousingdate" column.
     */
    private Map<Object, DynamicObject> inStoreRecordMap = new HashMap(1000);

    /**
     * Certificate id to its latest lend record whose registerstate is "1"; read for the
     * "receivedate" column.
     */
    private Map<Object, DynamicObject> lendRecordMap = new HashMap(1000);

    /**
     * Certificate id to its latest return record; read for the "returndate" column.
     */
    private Map<Object, DynamicObject> returnRecordMap = new HashMap(1000);

    /**
     * Certificate id to its latest outbound record; read for the "outdate" column.
     */
    private Map<Object, DynamicObject> outRecordMap = new HashMap(1000);

    /**
     * Certificate id to its recent application id, holding only certificates whose recentfaid is
     * non-zero.
     */
    private Map<Object, Long> certAndApplyMap = new HashMap(1000);

    /**
     * Application id to its applyformtype code, used together with certAndApplyMap for the
     * "recentfatext" column.
     */
    private Map<Long, String> applyFormTypeMap = new HashMap(1000);


    private static final Log LOG = LogFactory.getLog(CertificateMgListPlugin.class);

    /**
     * Fallback pattern, kept only when InternationService returns no system date format.
     */
    private String defaultDateFormat = "yyyy-MM-dd";

    /**
     * Rebuilt on every page load from defaultDateFormat and handed to the date-column setters.
     */
    private SimpleDateFormat simpleDateFormat;

    /**
     * One static pool of 16 threads named after this class, shared by every list instance for the
     * per-page queries.
     */
    public final static ExecutorService EXECUTOR_SERVICE = ThreadPools.newExecutorService(CertificateMgListPlugin.class.getName(), 16);

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // Sort order: rule sort number, then user sort number, then person-type number, then scope
        // date descending, with the person as the final tiebreaker.
        event.setOrderBy("filperson.cadrefile.rulesortnum asc,"
                + "filperson.cadrefile.usersortnum asc,"
                + "filperson.recpersontype.number asc,"
                + "filperson.iregscopedate desc,"
                + "filperson asc");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        CERTIFICATEMGDOMAINSERVICE.lockListField(args);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        StopWatch stopWatch = StopWatchUtils.startWatchTime();

        // Covers only the rows of the page being packaged, so every lookup below is bounded by the
        // page size.
        List<Object> pkIdList = e.getPageData().stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());

        //当前页证件的最新记录过滤条件
        QFilter qFilter = new QFilter("certificate", "in", pkIdList);
        // Limits every record query to the latest record of each certificate on this page.
        qFilter.and("latestrecord","=","1");
        // Loads only the recentfaid field for the page's certificates. The result feeds both the
        // certificate-to-application map and the list of application ids.
        DynamicObject[] certificateObjList = CERTIFICATEMGDOMAINSERVICE.queryDynamicObjById("recentfaid", pkIdList, null);

        //证件和最近出国（境）申请单的关联参数
        certAndApplyMap = Arrays.stream(certificateObjList)
                .filter(dynamicObject -> dynamicObject.getLong("recentfaid") != 0)
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject.getLong("recentfaid"), (v1, v2) -> v1));
        //放入集合id用于获取申请单对象
        List<Long> recentIdList = Arrays.stream(certificateObjList).map(dynamicObject -> dynamicObject.getLong("recentfaid")).collect(Collectors.toList());

        // The five queries run concurrently on the shared pool and are collected one after another
        // below. Total wait is roughly that of the slowest query.
        Future<DynamicObject[]> applicationObjListFuture = EXECUTOR_SERVICE.submit(() -> APPLYDOMAINSERVICE.queryDynamicObjById("applyformtype", recentIdList, null));
        Future<Map<Object, DynamicObject>> inStoreRecordMapFuture = EXECUTOR_SERVICE.submit(() -> CERTIFICATEMGDOMAINSERVICE.queryValidData("soefam_certinreg", qFilter, "storagedate,certificate", "certificate.id"));
        // The lend query needs the extra registerstate condition. The filter is copied because the
        // original is already captured by tasks running on other threads and must not change under
        // them.
        QFilter copyQFilter = qFilter.copy();
        copyQFilter.and("registerstate", "=", "1");
        Future<Map<Object, DynamicObject>> lendRecordMapFuture = EXECUTOR_SERVICE.submit(() -> CERTIFICATEMGDOMAINSERVICE.queryValidData("soefam_certlentoutreg", copyQFilter, "lenddate,certificate", "certificate.id"));
        Future<Map<Object, DynamicObject>> returnRecordMapFuture = EXECUTOR_SERVICE.submit(() -> CERTIFICATEMGDOMAINSERVICE.queryValidData("soefam_certreturnreg", qFilter, "returndate,certificate", "certificate.id"));
        Future<Map<Object, DynamicObject>> outRecordMapFuture = EXECUTOR_SERVICE.submit(() -> CERTIFICATEMGDOMAINSERVICE.queryValidData("soefam_certoutreg", qFilter, "outdate,certificate", "certificate.id"));

        // Stays empty if the query fails or is interrupted, so applyFormTypeMap ends up empty
        // rather than null.
        DynamicObject[] applicationObjList = new DynamicObject[0];
        try {
            applicationObjList = applicationObjListFuture.get();
        } catch (InterruptedException ex) {
            LOG.error("CertificateMgListPlugin.beforePackageData applicationObjList InterruptedException ", ex);
        } catch (ExecutionException ex) {
            LOG.error("CertificateMgListPlugin.beforePackageData applicationObjList ExecutionException", ex);
        }
        //申请单对应的申请单类型
        applyFormTypeMap = Arrays.stream(applicationObjList)
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id")
                        , dynamicObject -> dynamicObject.getString("applyformtype")
                        , (v1, v2) -> v1));

        // Each get blocks until its query finishes; a failed query yields an empty map, so its
        // column is simply blank.
        inStoreRecordMap = getFuture(inStoreRecordMapFuture);

        lendRecordMap = getFuture(lendRecordMapFuture);

        returnRecordMap = getFuture(returnRecordMapFuture);

        outRecordMap = getFuture(outRecordMapFuture);

        //获取系统日期格式
        String dateFormat = InternationService.getDateFormat();
        // 日期格式设定
        Optional.ofNullable(dateFormat).ifPresent(format -> defaultDateFormat = format);
        // Built after the queries, so every setter called from packageData during this page uses
        // the same format.
        this.simpleDateFormat = new SimpleDateFormat(defaultDateFormat);

        StopWatchUtils.stopWatchTime(stopWatch, CertificateMgListPlugin.class, "beforePackageData", null);
    }

    /**
     * Waits for a map-producing query and logs any interruption or failure. It then returns an
     * empty map instead of throwing.
     */
    public Map<Object, DynamicObject> getFuture(Future<Map<Object, DynamicObject>> future) {
        try {
            return future.get();
        } catch (InterruptedException ex) {
            LOG.error("CertificateMgListPlugin.beforePackageData InterruptedException ", ex);
        } catch (ExecutionException ex) {
            LOG.error("CertificateMgListPlugin.beforePackageData ExecutionException", ex);
        }
        return Maps.newHashMap();
    }

    @Override
    public void packageData(PackageDataEvent pkd) {
        super.packageData(pkd);

        // Each list column fires this event once per row; the column's field key picks which
        // cached map fills the cell.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) pkd.getSource();
        String fieldKey = columnDesc.getFieldKey();

        Object pkValue = pkd.getRowData().getPkValue();

        setPackageData(pkd, fieldKey, pkValue);
    }

    /**
     * 封装关联字段
     *
     * @param pkd PackageDataEvent 包装数据事件
     * @param fieldKey 字段key
     * @param pkValue 证件id
     */
    public void setPackageData(PackageDataEvent pkd, String fieldKey, Object pkValue) {

        // Fields not listed here are left exactly as the platform packaged them.
        switch (fieldKey) {
            case "recentfatext":
                CERTIFICATEMGDOMAINSERVICE.setForeignApplicationData(pkd, pkValue, certAndApplyMap, applyFormTypeMap);
                break;
            case "warehousingdate":
                CERTIFICATEMGDOMAINSERVICE.setWareHousingDateData(pkd, pkValue, inStoreRecordMap, simpleDateFormat);
                break;
            case "receivedate":
                CERTIFICATEMGDOMAINSERVICE.setReceiveDateData(pkd, pkValue, lendRecordMap, simpleDateFormat);
                break;
            case "returndate":
                CERTIFICATEMGDOMAINSERVICE.setReturnDataData(pkd, pkValue, returnRecordMap, simpleDateFormat);

                break;
            case "outdate":
                CERTIFICATEMGDOMAINSERVICE.setOutBoundDateData(pkd, pkValue, outRecordMap, simpleDateFormat);

                break;
            default:
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        // The default hyperlink action is cancelled so that the domain service can open the recent
        // application form itself.
        if ("recentfatext".equals(fieldName)) {
            args.setCancel(true);
            CERTIFICATEMGDOMAINSERVICE.showForeignApplicationForm(getView());
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // 后台操作结果，包含错误/成功消息等
        OperationResult operationResult = args.getOperationResult();

        // A "refresh" here also asks the parent view to run "refresh_data". sendFormAction is
        // needed for the parent's change to reach its client.
        if ("refresh".equals(((FormOperate) args.getSource()).getOperateKey())) {
            getView().getParentView().invokeOperation("refresh_data");
            // 强制让父界面刷新
            getView().sendFormAction(getView().getParentView());
        }

        if (operationResult == null) {
            return;
        }

        List<Object> successPkIds = operationResult.getSuccessPkIds();

        // If any row succeeded, the whole result is marked successful and its errors are cleared.
        // For example, 3 successes out of 5 still count as success, and the dialog opens for just
        // those 3 ids.
        if (successPkIds != null && successPkIds.size() > 0) {
            operationResult.setSuccess(true);
            operationResult.setAllErrorInfo(Collections.emptyList());
            operationResult.setValidateResult(new ValidateResultCollection());
        }

        if (operationResult.isSuccess()) {
            // 根据操作设置前端弹窗事件
            doOperationHelper(args, successPkIds);
        } else {
            // 补充后台执行结果
            Object[] primaryKeyValue = this.getSelectedRows().getPrimaryKeyValues();
            // A single selected row returns without calling updateOperationResult; only multi-row
            // selections go through the domain service.
            if (primaryKeyValue.length == 1) {
                return;
            }
            CERTIFICATEMGDOMAINSERVICE.updateOperationResult(operationResult, primaryKeyValue);
        }
    }

    /**
     * 生成对应操作的弹窗事件
     *
     * @param args AfterDoOperationEventArgs 操作执行事件
     * @param successPkIds List<Object> 成功数据
     */
    private void doOperationHelper(AfterDoOperationEventArgs args, List<Object> successPkIds) {
        // Maps each operation key to the dialog form the domain service opens for the successful
        // ids. Any other key opens nothing.
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // A fresh parameter per call, configured by buildParameter; this plugin is passed in as
        // well.
        FormShowParameter parameter = new FormShowParameter();
        switch (operateKey) {
            case "regloan":// 登记领证

                CERTIFICATEMGDOMAINSERVICE.buildParameter(parameter, "soefam_certlentoutregbox", (IListView) this.getView(),
                        this, successPkIds);
                break;
            case "regstore":

                // 登记入库
                CERTIFICATEMGDOMAINSERVICE.buildParameter(parameter, "soefam_certinregbox", (IListView) this.getView(),
                        this, successPkIds);
                break;
            case "notinreg":

                // 登记未入库
                CERTIFICATEMGDOMAINSERVICE.buildParameter(parameter, "soefam_certnotinregbox", (IListView) this.getView(),
                        this, successPkIds);
                break;
            case "replace":

                // 登记补发、换领
                CERTIFICATEMGDOMAINSERVICE.buildParameter(parameter, "soefam_certreplaceregbox", (IListView) this.getView(),
                        this, successPkIds);
                break;
            case "returnreg":

                // 登记还证
                CERTIFICATEMGDOMAINSERVICE.buildParameter(parameter, "soefam_certreturnregbox", (IListView) this.getView(),
                        this, successPkIds);
                break;
            case "regterminloan":

                // 登记终保管
                CERTIFICATEMGDOMAINSERVICE.buildParameter(parameter, "soefam_certoverregbox", (IListView) this.getView(),
                        this, successPkIds);
                break;
            case "outreg":

                // 登记出库
                CERTIFICATEMGDOMAINSERVICE.buildParameter(parameter, "soefam_certoutregbox", (IListView) this.getView(),
                        this, successPkIds);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // 证件管理界面刷新
        if ("CALLBACK_REFRESH".equals(actionId)) {
            // The list and its parent are both refreshed only for the "CALLBACK_REFRESH" action
            // id; other dialog closings are ignored.
            getView().invokeOperation("refresh");
            getView().getParentView().invokeOperation("refresh_data");
            getView().sendFormAction(getView().getParentView());
        }
    }

    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        // Runs before an export is written, and changes row values in place using the caption list
        // to find the column.
        HRExportPlugin.super.beforeWriteData(args);
        List<List<Object>> listDataRows = args.getListDataRows();
        List<KeyValue> fieldCaptions = args.getFieldCaptions();
        // 找出需要转换的key
        int seq = -1;
        // Uses the last column keyed "recentfatext"; if none is exported, nothing is converted.
        for (int index = 0; index < fieldCaptions.size(); index++) {
            String key = fieldCaptions.get(index).key;
            if ("recentfatext".equals(key)) {
                seq = index;
            }
        }

        // When the export has no "recentfatext" column, seq stays -1 and every row is left
        // unchanged.
        for (List<Object> listDataRow : listDataRows) {

            Object object = seq < 0 ? null : listDataRow.get(seq);
            LOG.info("CertificateMgListPlugin , object is {} ", object);
            LOG.info("CertificateMgListPlugin , seq is {} ", seq);
            if (object != null) {
                // Codes "A", "B" and "C" become localized application-type names; any other value
                // is exported as it stands.
                if ("A".equals(object)) {
                    String recentFaIdName = ResManager.loadKDString("不出国（境）申请单", "CertificateMgListPlugin_0", "sihc-soefam-formplugin");
                    listDataRow.set(seq, recentFaIdName);
                } else if ("B".equals(object)) {
                    String recentFaIdName = ResManager.loadKDString("因私出国（境）申请单", "CertificateMgListPlugin_1", "sihc-soefam-formplugin");
                    listDataRow.set(seq, recentFaIdName);
                } else if ("C".equals(object)) {
                    String recentFaIdName = ResManager.loadKDString("因公出国（境）申请单", "CertificateMgListPlugin_2", "sihc-soefam-formplugin");
                    listDataRow.set(seq, recentFaIdName);
                }
            }
        }
    }
}
