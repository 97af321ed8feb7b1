/*
 * Customizes a list of filing personnel: it fixes the sort order, pre-fills two common filters
 * from the caller's custom parameters, pins the photo and name columns, and fills computed columns
 * for each page. Before a page is packaged, beforePackageData batch-loads ID numbers, political
 * status, grade and rank data and cadre types into instance maps. packageData then reads those
 * maps cell by cell, so it relies on beforePackageData having run for the same page. After
 * successful filing operations it opens modal forms whose "filing_commit_close" callback refreshes
 * this list and its parent view.
 */
package kd.sihc.soefam.formplugin.web.filingspersonmg.list;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soefam.business.application.external.PrintTemplateExternalService;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.business.application.external.hrmp.HrpiQueryServiceHelper;
import kd.sihc.soefam.business.domain.filingspersonmg.FilPersonMgDomainService;
import kd.sihc.soefam.business.formservice.FilPersonListFormService;
import kd.sihc.soefam.business.queryservice.FilPersonQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * @Description 档案人员列表插件
 */
public class FilPersonMgListPlugin extends AbstractListPlugin {

    private static final FilPersonMgDomainService PERSON_MG_DOMAIN_SERVICE = FilPersonMgDomainService.init();

    private static final FilPersonListFormService FIL_PERSON_LIST_FORM_SERVICE = ServiceFactory.getService(FilPersonListFormService.class);

    /**
     * Keyed by list row primary key and filled by the domain service in beforePackageData; the
     * rank and grade columns read it.
     */
    private final Map<Object,DynamicObject> gradeRankMap = new HashMap<>(1000);

    /**
     * Person id to the number of that person's first credential whose type id is "1010"; filled by
     * getPercreInfo and read by the idno column.
     */
    private final Map<Long,String> idNumMap = new HashMap<>(1000);

    private final Map<Long,String> politicalMap = new HashMap<>(1000);

    /**
     * Appended after the cadre sort numbers, so record person type only breaks ties left by the
     * rule and user sort numbers.
     */
    private static final String ORDER_RECPERSONTYPE = ",recpersontype asc";

    /**
     * 排序参数
     */
    private static final String ORDER_FILTER = ",iregscopedate desc,modifytime desc";

    private static final FilPersonQueryService FIL_PERSON_QUERY_SERVICE = ServiceFactory.getService(FilPersonQueryService.class);

    private static Log LOG = LogFactory.getLog(FilPersonMgListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // The full order is: cadre rows first (iscadre desc), then rule sort number, user sort
        // number, record person type, then newest iregscopedate and finally newest modifytime.
        event.setOrderBy("iscadre desc,cadrefile.rulesortnum asc,cadrefile.usersortnum asc" + ORDER_RECPERSONTYPE + ORDER_FILTER);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the two toolbars so their item clicks are routed to this plugin.
        addItemClickListeners("tblfilings");
        addItemClickListeners("tblsecfilings");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 将人员档案类型参数带入筛选
        for (FilterColumn filterColumn : args.getCommonFilterColumns()) {
            // 人员档案类型过滤处理
            if(HRStringUtils.equals(filterColumn.getFieldName(), "recpersontype.name")){
                // 获取参数中的人员档案类型Id
                Optional.ofNullable(this.getView().getFormShowParameter().getCustomParam("recpersontype")).ifPresent(recPersonTypeId->
                    filterColumn.setDefaultValue(recPersonTypeId.toString()));
            // 人员档案过滤处理
            } else if(HRStringUtils.equals(filterColumn.getFieldName(), "filingstatus")){
                // The caller must pass "filingstatus" as a fastjson JSONArray, because it is cast
                // before being spread into several default values; "recpersontype" instead becomes
                // a single string default.
                Optional.ofNullable(this.getView().getFormShowParameter().getCustomParam("filingstatus")).ifPresent(filingStatusId ->
                    filterColumn.setDefaultValues(((JSONArray) filingStatusId).toArray()));
            }

        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Assumes the list defines both columns; pinning keeps the photo and name visible while
        // scrolling horizontally.
        IListColumn headSculpture = args.getListColumn("person.headsculpture");
        headSculpture.setFixed(true);
        IListColumn personName = args.getListColumn("person.name");
        personName.setFixed(true);
    }

    @Override
    public void beforePackageData(final BeforePackageDataEvent event) {
        super.beforePackageData(event);
        // Both lists follow page order; primary keys drive grade, rank and cadre lookups, while
        // person ids are passed as strings to the employee info queries.
        List<Object> pkIdList = event.getPageData().stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        List<String> personId =  event.getPageData().stream().map(dy->dy.getString("person.id")).collect(Collectors.toList());
        //获取身份证号
        getPercreInfo(personId);
        //获取政治面貌
        getPoliticalStatus(personId);
        // 获取职级/任职信息
        PERSON_MG_DOMAIN_SERVICE.getGradeRankInfo(pkIdList, gradeRankMap);
        // 档案人员id -> 员工id，用于补充干部类别
        DynamicObject[] personMgList = FIL_PERSON_QUERY_SERVICE.queryFilPerByIds(pkIdList);
        // Maps filing person id to employee id so a cadre type can be found per row; the keys come
        // from distinct primary keys, so toMap needs no merge function here.
        personMgMap = Arrays.stream(personMgList)
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"),
                        dynamicObject -> dynamicObject.getLong("employee.id")));
        // One batch query for all employees on the page, rather than one query per row.
        DynamicObject[] empCadres = HrpiQueryServiceHelper.getEmpCadreByEmployee(new ArrayList<>(personMgMap.values()));
        // An employee can have several cadre records; the merge function keeps the first cadre
        // type name met and drops the rest.
        empCadreMap = Arrays.stream(empCadres)
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("employee.id"),
                        dynamicObject -> dynamicObject.getString("cadretype.name"), (v1, v2) -> v1));
    }

    /**
     * Filled in beforePackageData and read in packageData for the cadre category column.
     */
    Map<Long,Long> personMgMap = new HashMap<>(20);

    /**
     * Keys are employee ids taken from personMgMap values, so lookups chain through personMgMap
     * first.
     */
    Map<Object, String> empCadreMap = new HashMap<>(20);
    /**
     * Asks the employee service for search type "007" records, identifying people by PERID, then
     * groups the "hrpi_percre" entries by Long person id.
     */
    private void getPercreInfo(List<String> personIdList){
        Map<String,Object> param = new HashMap<>(3);
        param.put("searchType", Lists.newArrayList("007"));
        param.put("identifyIdType", "PERID");
        param.put("identifyId", personIdList);
        LOG.info("FilPersonMgListPlugin.getEmployeeInfo param :{}", param);
        Map<String,Map<String,Object>> employeeInfo = HrmpExternalService.queryEmployeeInfo(param);
        LOG.info("FilPersonMgListPlugin.getEmployeeInfo result :{}", employeeInfo.size());
        Map<Long, List<Map<String,Object>>> perContact = PrintTemplateExternalService.getTargetResult(employeeInfo,"hrpi_percre");
        perContact.forEach((personId,mapList)->{
            // Picks the first credential whose credentialstype_id text is "1010"; a person with no
            // such credential gets no entry, leaving the idno cell untouched.
            Optional<Object> numberOption = mapList.stream().filter(itemMap->"1010".equals(itemMap.get("credentialstype_id").toString()))
                    .map(itemMap->itemMap.get("number")).findFirst();
            numberOption.ifPresent(o -> idNumMap.put(personId, o.toString()));
        });
    }

    //获取政治面貌
    private void  getPoliticalStatus(List<String> personIdList){
        Map<String,Object> param = new HashMap<>(3);
        // Same request shape as getPercreInfo but with search type "004", reading "hrpi_perregion"
        // entries instead.
        param.put("searchType", Lists.newArrayList("004"));
        param.put("identifyIdType", "PERID");
        param.put("identifyId", personIdList);
        LOG.info("FilPersonMgListPlugin.getEmployeeInfo param :{}", param);
        Map<String,Map<String,Object>> employeeInfo = HrmpExternalService.queryEmployeeInfo(param);
        LOG.info("FilPersonMgListPlugin.getEmployeeInfo result :{}", employeeInfo);
        Map<Long, List<Map<String,Object>>> perContact = PrintTemplateExternalService.getTargetResult(employeeInfo,"hrpi_perregion");
        perContact.forEach((personId,mapList)->{
            // Takes the first entry that has a non-null politicalstatus_name, so blank records
            // before it are skipped.
            Optional<Object> numberOption = mapList.stream().filter(itemMap->itemMap.get("politicalstatus_name")!=null)
                    .map(itemMap->itemMap.get("politicalstatus_name")).findFirst();
            numberOption.ifPresent(o -> politicalMap.put(personId, o.toString()));
        });
    }

    @Override
    public void packageData(PackageDataEvent pkd) {
        super.packageData(pkd);
        // packageData runs once per cell; the column's field key picks which cached map supplies
        // the value.
        String fieldKey = ((AbstractColumnDesc) pkd.getSource()).getFieldKey();
        Object pkValue = pkd.getRowData().getPkValue();
        Object personId = pkd.getRowData().get("person.id");
        switch (fieldKey) {
            case "rank":
                // Rank and grade share the same cached object per row, reading joblevel.name and
                // jobgrade.name from it.
                DynamicObject empLevelObj = gradeRankMap.get(pkValue);
                Optional.ofNullable(empLevelObj).ifPresent(dynamicObject -> pkd.setFormatValue(empLevelObj
                        .getString("joblevel.name")));
                break;
            case "grade":
                DynamicObject empGradeObj = gradeRankMap.get(pkValue);
                Optional.ofNullable(empGradeObj).ifPresent(dynamicObject -> pkd.setFormatValue(empGradeObj
                        .getString("jobgrade.name")));
                break;
            case "idno":
                // The map keys are Long, so person.id is converted through its text; every row
                // must therefore carry a person.id.
                String idNumber = idNumMap.get(Long.parseLong(personId.toString()));
                Optional.ofNullable(idNumber).ifPresent(pkd::setFormatValue);
                break;
            case "politicalstatus.name":
                String politicalName = politicalMap.get(Long.parseLong(personId.toString()));
                // Unlike idno, this overwrites the cell even when no status was found, which
                // leaves the cell empty.
                pkd.setFormatValue(politicalName);
                break;
            case "cadrefile.cadrecategory.name":
                Object cadreCateGory = pkd.getFormatValue();
                // Only fills the category when the row has none, chaining row key to employee id
                // to cadre type name. For example, row 100 maps to employee 200, whose first cadre
                // type name is then shown.
                if (cadreCateGory == null){
                       pkd.setFormatValue( empCadreMap.get(personMgMap.get(pkValue)));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // A refresh here also asks the parent view to run "refresh_data", and sendFormAction
        // pushes the parent's pending actions to the client.
        if("refresh".equals(((FormOperate) args.getSource()).getOperateKey())){
            this.getView().getParentView().invokeOperation("refresh_data");
            this.getView().sendFormAction(this.getView().getParentView());
        }
        if (operationResult == null) {
            return;
        }
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        // Any successful key makes the whole result count as success, clearing the errors and
        // validation results, so a partly failed batch is reported as succeeded.
        if (successPkIds != null && successPkIds.size() > 0) {
            operationResult.setSuccess(true);
            operationResult.setAllErrorInfo(Collections.emptyList());
            operationResult.setValidateResult(new ValidateResultCollection());
        }
        // From here only the succeeded keys are passed on, so failed rows never reach the
        // follow-up forms.
        if (successPkIds == null || !operationResult.isSuccess()) {
            return;
        }
        doOperationHelper(args, successPkIds);
    }

    private void doOperationHelper(AfterDoOperationEventArgs args, List<Object> successPkIds) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        FormShowParameter parameter = new FormShowParameter();
        // Each succeeded key must be a Long; other key types fail this cast.
        List<Long> idList = successPkIds.stream().map(value -> (Long) value).collect(Collectors.toList());
        switch (operateKey) {
            case "filings":
                List<Long> selPrimaryIds = this.getSelectPrimaryKeyValue();
                // The single or batch form is chosen by how many rows are selected, but the ids
                // passed are the succeeded ones. With 3 selected and 2 succeeded, the batch box
                // opens with those 2 ids.
                if (selPrimaryIds.size() == 1) {
                    buildParameter(parameter, "soefam_filingsbox", idList);
                } else {
                    buildParameter(parameter, "soefam_batfilingsbox", idList);
                }
                break;
            case "secfilings":
                List<Long> selSecPrimaryIds = this.getSelectPrimaryKeyValue();
                if (selSecPrimaryIds.size() == 1) {
                    buildParameter(parameter, "soefam_secfilingsbox", idList);
                } else {
                    buildParameter(parameter, "soefam_batsecfilingsbox", idList);
                }
                break;
            case "modpertype":
                String entityId = "soefam_filpermanage";
                // Unlike filings, this form's parameters are built by the form service, yet it
                // uses the same close callback, so closing it also refreshes both views.
                FormShowParameter showParameter = FIL_PERSON_LIST_FORM_SERVICE.getFormShowParameter("soefam_modpertype",
                        new CloseCallBack(this, "filing_commit_close"), idList, entityId);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        checkDataStatus(args);
    }

    private void checkDataStatus(HyperLinkClickArgs args) {
        // Uses the row under the clicked hyperlink; the click is cancelled below if that record is
        // gone or no longer has status "C".
        Object primaryKeyValue = this.getPrimaryKeyValue();
        QFilter qFilter = new QFilter("id", "=", primaryKeyValue);
        qFilter.and(new QFilter("status", "=", "C"));
        // queryOne returns null when no record matches both the id and the status "C" condition.
        DynamicObject personMgObj = PERSON_MG_DOMAIN_SERVICE.queryOne("person", qFilter.toArray());
        if (personMgObj == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "FilPersonMgListPlugin_1", "sihc-soefam-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    private Object getPrimaryKeyValue() {
        IListView listView = (IListView) this.getView();
        ListSelectedRow listSelectedRow = listView.getCurrentSelectedRowInfo();
        return listSelectedRow.getPrimaryKeyValue();
    }

    private List<Long> getSelectPrimaryKeyValue() {
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // Keys are converted through their text, so both numeric and string primary keys become
        // Long.
        return selectedRows.stream().map(selectRow -> Long.parseLong(selectRow.getPrimaryKeyValue().toString())).collect(Collectors.toList());
    }

    private void buildParameter(FormShowParameter parameter, String pageKey, List<Long> selPrimaryIds) {
        // Every filing box opens modally, with the ids under the custom parameter "id" and the
        // callback that triggers the refresh in closedCallBack.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("id", selPrimaryIds);
        parameter.setFormId(pageKey);
        parameter.setCloseCallBack(new CloseCallBack(this, "filing_commit_close"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // After a filing form closes, this list reloads and the parent view is refreshed the same
        // way as in afterDoOperation.
        if ("filing_commit_close".equals(actionId)) {
            this.getView().invokeOperation("refresh");
            this.getView().getParentView().invokeOperation("refresh_data");
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }
}
