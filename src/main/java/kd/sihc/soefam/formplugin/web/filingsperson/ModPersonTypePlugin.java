/*
 * Builds and submits a grid of filed persons whose filing-person type is to be changed. Rows are
 * added by entryAssignment from the person ids in the custom parameter "id": first before binding,
 * then again after the add-line picker returns. Picking a default type copies it into each row's
 * new type, except rows whose original type matches it. The new-type picker leaves out the row's
 * original type. On confirm, rows outside the success ids are dropped, the persons are updated and
 * the form returns "btnok" and closes.
 */
package kd.sihc.soefam.formplugin.web.filingsperson;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.form.SoeAbstractFormPlugin;
import kd.sihc.soebs.business.form.events.BeforeCheckAuthorEventArgs;
import kd.sihc.soebs.business.form.events.PreAfterDoOperationEventArgs;
import kd.sihc.soefam.business.application.external.hrmp.HrpiQueryServiceHelper;
import kd.sihc.soefam.business.application.service.filingsperson.FilPersonApplicationService;
import kd.sihc.soefam.business.formservice.FilPersonListFormService;
import kd.sihc.soefam.business.queryservice.FilPersonQueryService;
import kd.sihc.soefam.business.queryservice.RecPersonTypeQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

public class ModPersonTypePlugin extends SoeAbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Looked up once and shared by every instance of this plugin.
     */
    private static final FilPersonQueryService FIL_PERSON_QUERY_SERVICE = ServiceFactory.getService(FilPersonQueryService.class);
    private static final FilPersonListFormService FIL_PERSON_LIST_FORM_SERVICE = ServiceFactory.getService(FilPersonListFormService.class);
    private static final FilPersonApplicationService FIL_PERSON_APPLICATION_SERVICE = ServiceFactory.getService(FilPersonApplicationService.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        //绑定变更后备案人员类型的F7选择事件
        BasedataEdit modRecPersonType = this.getView().getControl("modrecpersontype");
        // Registers this plugin so that beforeF7Select runs whenever the new-type picker of a row
        // opens.
        modRecPersonType.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // 分录赋值
        this.entryAssignment();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("defrecpersontype".equals(propertyName)) {
            DynamicObject defRecPersonType = this.getView().getModel().getDataEntity().getDynamicObject("defrecpersontype");
            // 默认备案人员类别不为空时赋值到各分录
            if (defRecPersonType != null) {
                // 获取所有的entryRowEntity
                DynamicObjectCollection entityColl = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                // 将默认的备案类别赋值到下属
                for (int num = 0; num < entityColl.size(); num++) {
                    // Reads the original type of row num from the model. A row with no original
                    // type always takes the default.
                    DynamicObject recPersonType = (DynamicObject) this.getView().getModel().getValue("recpersontype", num);
                    // 修改后备案类别不能与备案类别相同
                    if (recPersonType != null && defRecPersonType.getLong("id") == recPersonType.getLong("id")) {
                        // A default equal to the original type clears that row instead. Example:
                        // with default id 5, a row whose original is 5 gets null and a row whose
                        // original is 7 gets 5.
                        this.getView().getModel().setValue("modrecpersontype", null, num);
                    } else {
                        this.getView().getModel().setValue("modrecpersontype", defRecPersonType.getLong("id"), num);
                    }
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Row deletion is cancelled whenever the service's row check on entryentity returns true.
        // Otherwise deletion goes ahead.
        if ("deleteentry".equals(operateKey) && FIL_PERSON_LIST_FORM_SERVICE.checkEntityRow(
                this.getView(), "entryentity")) {
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Collected before branching because both branches use the grid's person ids: the confirm
        // branch as the update list, the add-line branch as the exclusion filter.
        List<Long> filPersonIds = entryEntity.stream().map(entry -> entry.getLong("filpersonid")).collect(Collectors.toList());
        if ("donothing_determine".equals(operateKey) && operationResult.isSuccess()) {

            // 更新备案人员信息
            FIL_PERSON_APPLICATION_SERVICE.updatePersonInfos(this.getView(), filPersonIds);
            // Data goes to the parent before the view closes.
            this.getView().returnDataToParent("btnok");
            this.getView().close();
        } else if ("addline".equals(operateKey)) {
            // Leaves out persons already in the grid so they cannot be picked twice.
            QFilter filter = new QFilter("id", "not in", filPersonIds);
            ListShowParameter filPersonShowParam = FIL_PERSON_LIST_FORM_SERVICE.getModPerTypeListShowParameter(new CloseCallBack(this, "close_addfiling"), filter);

            // Assumes the form was opened from a list view; any other parent view fails this cast.
            String billFormId = ((ListView) this.getView().getParentView()).getBillFormId();
            // 待进入备案人员:变更备案人员类型
            if ("soefam_filperlist".equals(billFormId)) {
                //变更备案人员类型新增行时
                filter.and(new QFilter("listtype", "=", "1"));
                filPersonShowParam.setCaption(ResManager.loadKDString("待进入备案人员", "FilPersonListFormService_11", "sihc-soefam-business", new Object[0]));
            }
            // 待退出备案人员:变更备案人员类型
            else if ("soefam_filingperpenter".equals(billFormId)) {
                //人员退出备案选择界面只允许显示待退出备案人员
                filter.and(new QFilter("listtype", "=", "2"));
                filPersonShowParam.setCaption(ResManager.loadKDString("待退出备案人员", "FilPersonListFormService_12", "sihc-soefam-business", new Object[0]));
            }
            // 备案人员维护-备案人员列表:变更备案类型
            else {
                // Any other parent list form lets the picker show list types "0" and "2".
                filter.and(new QFilter("listtype", "in", Lists.newArrayList("0", "2")));
                filPersonShowParam.setCaption(ResManager.loadKDString("备案人员", "FilPersonListFormService_2", "sihc-soefam-business", new Object[0]));
            }
            this.getView().showForm(filPersonShowParam);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        if ("close_addfiling".equals(actionId)) {
            // Null when the picker closes without a selection, and then the grid is left
            // unchanged.
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (selectedRows != null) {
                List<Long> ids = selectedRows.stream().map(selectRow -> (Long) selectRow.getPrimaryKeyValue()).collect(Collectors.toList());
                // Replaces "id" with only the newly picked ids, so entryAssignment appends rows
                // for them after the current rows and does not add the earlier persons again.
                this.getView().getFormShowParameter().setCustomParam("id", ids);
                // 更新完之后分录赋值
                this.entryAssignment();
            }
        }
    }

    @Override
    public void beforeCheckAuthor(BeforeCheckAuthorEventArgs eventArgs) {
        super.beforeCheckAuthor(eventArgs);

        // The precheck is checked as "modpertype" against the entity number passed in "entityId",
        // for every person id currently in the grid.
        if ("sihc_precheck".equals(eventArgs.getOption().getOperateKey())) {
            eventArgs.setOperationKey("modpertype");
            String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
            eventArgs.setEntityNumber(entityId);
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            List<Long> filPersonIdList = entity.stream().map(obj -> obj.getLong("filpersonid")).collect(Collectors.toList());
            eventArgs.setIds(filPersonIdList.toArray());
        }
    }

    @Override
    public void preAfterDoOperation(PreAfterDoOperationEventArgs preAfterDoOperationEventArgs) {
        super.preAfterDoOperation(preAfterDoOperationEventArgs);
        // Sets the key that the confirm branch of afterDoOperation compares against.
        preAfterDoOperationEventArgs.setOperationKey("donothing_determine");
    }

    @Override
    public void doRemoveFailRow(OperationResult operationResult, AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.doRemoveFailRow(operationResult, afterDoOperationEventArgs);
        // =================检验不通过行删除=================
        Map<Object, Object> successIdMap = operationResult.getSuccessPkIds().stream().collect(Collectors.toMap(obj -> obj, Function.identity(), (v1, v2) -> v1));
        // 获取分录数据
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        // Drops each row whose person id is not a success id. Example: rows for persons 1, 2 and 3
        // with successes {1, 3} leave rows 1 and 3.
        dynamicObjectCollection.removeIf(nextObj -> !successIdMap.containsKey(nextObj.getLong("filpersonid")));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("modrecpersontype".equals(name)) {

            // The picker is filtered by the type of the focused row, so the exclusion follows
            // whichever row is being edited.
            int entryCurrentRowIndex = this.getView().getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject recPersonType = (DynamicObject) this.getView().getModel().getValue("recpersontype", entryCurrentRowIndex);
            // 添加变更后备案人员类型不能和原备案人员类型相同
            if (recPersonType != null) {
                // Excludes the original type by id. A row without an original type gets no extra
                // filter.
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "!=", recPersonType.getLong("id")));
            }
        }
    }

    /**
     * Appends one row per person id in the custom parameter "id" and does nothing when it is
     * absent. The parameter is cast to a list of Long ids.
     */
    public void entryAssignment() {
        // 选择的人员ids
        Object customParam = this.getView().getFormShowParameter().getCustomParam("id");
        if (customParam != null) {

            List<Long> perIds = (List<Long>) customParam;
            // 按排序规则查询备案人员信息
            String orderBy = "iscadre desc,cadrefile.rulesortnum asc,cadrefile.usersortnum asc,recpersontype asc,iregscopedate desc,modifytime desc";
            DynamicObject[] filPersonInfo = FIL_PERSON_QUERY_SERVICE.getFilPersonInfosOrderBy(perIds, orderBy);
            // 获取员工主表的对应关系(一个人员只有一个员工主表)
            Map<Long, Long> personMgMap = Arrays.stream(filPersonInfo).collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject.getLong("employee.id")));
            // 获取干部身份
            DynamicObject[] empCadres = HrpiQueryServiceHelper.getEmpCadreByEmployee(new ArrayList<>(personMgMap.values()));
            // Keyed by employee id. When an employee has several cadre records, the first one
            // returned wins.
            Map<Object, String> empCadreMap = Arrays.stream(empCadres).collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("employee.id"), dynamicObject -> dynamicObject.getString("cadretype.name"), (v1, v2) -> v1));
            // 获取当前分录数,新分录从其后开始赋值
            int num = this.getModel().getEntryRowCount("entryentity");
            // 批量创建分录数据包
            this.getView().getModel().batchCreateNewEntryRow("entryentity", filPersonInfo.length);
            // 获取所有的备案人员类别
            DynamicObject[] allRecPersonTypes = RecPersonTypeQueryService.getAllRecPersonType();
            // 将数据填充到分录中
            for (DynamicObject dynObj : filPersonInfo) {
                // 带出创建分录数据包的值
                this.getView().getModel().setValue("filpersonid", dynObj.getLong("id"), num);
                // 会有人员是没有对应的员工信息,员工号是数值
                this.getView().getModel().setValue("filperson", dynObj.get("employee") != null ? dynObj.getLong("employee.id") : null, num);
                // 会有人员是没有备案人员类型,备案类别id是数值
                this.getView().getModel().setValue("recpersontype", dynObj.get("recpersontype") != null ? dynObj.getLong("recpersontype.id") : null, num);
                // 除原备案人员类别外只剩一个类别时直接作为变更后类别
                List<DynamicObject> recPersonTypes = Arrays.stream(allRecPersonTypes).filter(recPersonType -> dynObj.getLong("recpersontype.id") != recPersonType.getLong("id")).collect(Collectors.toList());
                // Presets the new type only when exactly one type differs from the original.
                // Example: with types A and B, a person of type A gets B; with three types nothing
                // is preset.
                if (recPersonTypes.size() == 1) {
                    this.getView().getModel().setValue("modrecpersontype", recPersonTypes.get(0).getLong("id"), num);
                }
                // 优先取备案信息的干部类型，为空则取人员的干部身份
                String cadreCateGory = dynObj.getString("cadrefile.cadrecategory.name");
                // Falls back to the employee's cadre type when the filing record has no cadre
                // category name.
                if (HRStringUtils.isEmpty(cadreCateGory)) {
                    Long empId = personMgMap.get(dynObj.getLong("id"));
                    cadreCateGory = empCadreMap.get(empId);
                }
                this.getView().getModel().setValue("cadrecategory", cadreCateGory, num);
                // Moves to the next appended row so each person fills its own row.
                num++;
            }
        }
    }
}
