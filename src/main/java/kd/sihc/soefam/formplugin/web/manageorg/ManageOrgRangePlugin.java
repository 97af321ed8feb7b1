/*
 * Runs an edit form that configures which organizations, positions, job levels and grades fall
 * under one managing organization, split into two card-style group entries ("cadregroupentry" and
 * "specialgroupentry"), each with its own organization and criteria sub-entries. registerListener
 * wires the controls. afterBindData sets visibility by form status and control class.
 * beforeF7Select narrows every lookup list. propertyChanged keeps the right-hand "view" fields and
 * the "no limit" switches in step with the selected group row. Saving goes through a two-pass
 * confirmation that uses the page cache key "ischeck". A successful save then triggers a
 * recalculation through a backend service, chosen by control class "1" or "0".
 */
package kd.sihc.soefam.formplugin.web.manageorg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sihc.soebs.business.domain.manageorg.ManageOrgService;
import kd.sihc.soefam.business.application.service.manageorg.ManageOrgApplicationService;
import kd.sihc.soefam.business.domain.filingsperson.FilPerDomainService;
import kd.sihc.soefam.business.domain.manageorg.ManageOrgRangeService;
import kd.sihc.soefam.business.queryservice.ManageOrgRangeQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.business.task.FilPerRuleTask;
import kd.sihc.soefam.common.constants.manageorg.ManageOrgConstants;

public class ManageOrgRangePlugin extends HRDataBaseEdit implements RowClickEventListener, BeforeF7SelectListener {

    /**
     * Helper over the "haos_adminorghr" entity. getOrgIdList uses it to load organizations by
     * long-number prefix, and showOrgGroupF7 lists records of the same entity.
     */
    private static final HRBaseServiceHelper ADMORG_HELPER = new HRBaseServiceHelper("haos_adminorghr");

    /**
     * Query service for stored range records. It supplies ranges already in use, for the add-new
     * lock and the lookup exclusion, and the stored range of the current managing organization,
     * read before and after save.
     */
    private static final ManageOrgRangeQueryService MANAGE_ORG_RANGE_QUERY_SERVICE =
        ServiceFactory.getService(ManageOrgRangeQueryService.class);
    /**
     * Domain service that validates required fields and group names on save. It also fills cadre
     * information into the view when the cadre label applies.
     */
    private static final ManageOrgRangeService MANAGE_ORG_RANGE_SERVICE = ManageOrgRangeService.init();
    /**
     * Its getManageOrgById result decides the label: a non-null return makes "labelap" visible,
     * and null hides it or leaves it hidden.
     */
    private static final ManageOrgService CADRE_MANAGE_ORG_QUERY_SERVICE =
        ServiceFactory.getService(ManageOrgService.class);
    /**
     * Rule task dispatched after a successful save of an enabled range whose control class is "1".
     */
    private static final FilPerRuleTask FIL_PER_RULE_TASK = ServiceFactory.getService(FilPerRuleTask.class);
    /**
     * Supplies the administrative organization ids allowed for the managing-organization lookup.
     * After saving a "0" class range, it also pushes the managing organization onto filing and
     * certificate data.
     */
    private static final ManageOrgApplicationService MANAGE_ORG_APPLICATION_SERVICE = ServiceFactory.getService(ManageOrgApplicationService.class);
    private static final Log LOG = LogFactory.getLog(ManageOrgRangePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // The base form registers its own listeners first; everything below adds this plugin's
        // handlers on top.
        super.registerListener(e);

        // 注册卡片分录点击事件
        EntryGrid cadreGroupEntry = this.getView().getControl("cadregroupentry");
        // Both group grids report to the same entryRowClick, which tells them apart by the source
        // control's key.
        cadreGroupEntry.addRowClickListener(this);

        EntryGrid restrictionGroupEntry = this.getView().getControl("specialgroupentry");
        restrictionGroupEntry.addRowClickListener(this);

        // 注册需要添加事件的 KEY 值
        String[] keys =
            new String[] {"cadrenolimit",
                "positiontypenolimit",
                "joblevelnolimit",
                "jobgradenolimit",
                "positiontype",
                "specialorgentry",
                "manageorg",
                "labelap",
                "cadrejoblevelnolimit",
                "cadrejobgradenolimit"};

        // Every key here reaches click(). Only "labelap" has its own branch there; the others go
        // only to the base handler.
        this.addClickListeners(keys);

        // Lets beforeItemClick run the required-field check whenever the save toolbar button is
        // pressed.
        this.addItemClickListeners(new String[] {"bar_save"});

        // 获取添加管理范围添加组织范围的标签
        Label cadreAddOrg = this.getControl("cadreaddorg");
        // These two labels open the organization picker through click(), which maps them to the
        // "cadre" and "special" entry prefixes.
        cadreAddOrg.addClickListener(this);

        Label specialAddOrg = this.getControl("specialaddorg");
        specialAddOrg.addClickListener(this);

        // 注册F7选择前监听
        BasedataEdit jobLevelF7 = this.getView().getControl("joblevel");
        // All seven lookup fields share beforeF7Select, which branches on the property name to
        // choose the filter.
        jobLevelF7.addBeforeF7SelectListener(this);

        BasedataEdit jobGradeF7 = this.getView().getControl("jobgrade");
        jobGradeF7.addBeforeF7SelectListener(this);

        BasedataEdit cadreJobLevelF7 = this.getView().getControl("cadrejoblevel");
        cadreJobLevelF7.addBeforeF7SelectListener(this);

        BasedataEdit cadreJobGradeF7 = this.getView().getControl("cadrejobgrade");
        cadreJobGradeF7.addBeforeF7SelectListener(this);

        BasedataEdit manageOrgF7 = this.getView().getControl("manageorg");
        manageOrgF7.addBeforeF7SelectListener(this);

        // 岗位、标准岗位F7过滤
        BasedataEdit positionF7 = this.getView().getControl("position");
        positionF7.addBeforeF7SelectListener(this);

        BasedataEdit stPositionF7 = this.getView().getControl("stposition");
        stPositionF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 初始化标签
        this.getView().setVisible(Boolean.FALSE,
            new String[] {"labelap", "vectorap"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The form status (view, edit or add-new) decides which editing controls stay visible or
        // enabled.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();

        // controlclass must be non-null here, because toString is called on it directly.
        String controlClass = (this.getModel().getValue("controlclass")).toString();

        // Control class "1" always shows "vectorap", whatever the status.
        if (HRStringUtils.equals(controlClass, "1")) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"vectorap"});
        }

        if (status.equals(OperationStatus.VIEW)) {

            // In view status, the fixed-row panels and the add and delete organization labels are
            // hidden, so the group entries cannot be changed.
            this.getView().setVisible(Boolean.FALSE,
                new String[] {"cardentryfixrowap",
                    "cardentryfixrowap4", "cadreaddorg",
                    "cadredeleteorg",
                    "specialaddorg",
                    "specialdeleteorg"});
        } else if (status.equals(OperationStatus.EDIT)) {

            if (HRStringUtils.equals(controlClass, "1")) {
                // 如果是干部业务，判断管理组织是否存在干部管理组织
                long manageOrgId = this.getModel().getDataEntity().getDynamicObject("manageorg").getLong("id");

                DynamicObject manageOrgById = CADRE_MANAGE_ORG_QUERY_SERVICE.getManageOrgById(manageOrgId);

                if (manageOrgById != null) {
                    this.getView().setVisible(Boolean.TRUE, new String[] {"labelap"});
                }
            }

        } else if (status.equals(OperationStatus.ADDNEW)) {

            // 新增状态时判断当前是否存在启用的干部业务的组织范围的分录，有则不可修改控制分类的值
            if (HRStringUtils.equals(controlClass, "1")) {
                // In add-new status with class "1", any returned row locks controlclass. The array
                // must be non-null, because its length is read directly.
                DynamicObject[] onBusManageOrgInfo = MANAGE_ORG_RANGE_QUERY_SERVICE.getOnBusManageOrgInfo("0", null);
                if (onBusManageOrgInfo.length > 0) {
                    this.getView().setEnable(Boolean.FALSE, new String[] {"controlclass"});
                }
            }

        }

        // 设置左侧组合图标选中，右侧信息自动呈现
        int cadreGroupEntryLong = this.getModel().getEntryRowCount("cadregroupentry");

        // Selects the first cadre group and copies its name into the right-hand view field, so the
        // detail panel matches the highlighted card.
        if (cadreGroupEntryLong > 0) {
            EntryGrid cadreGroupEntry = this.getControl("cadregroupentry");
            cadreGroupEntry.selectRows(0);
            OrmLocaleValue cadreGroupName =
                (OrmLocaleValue)this.getModel().getValue("cadregroupname", 0);
            this.getModel().setValue("cadregroupnameview", cadreGroupName);
            TextEdit textEdit = this.getView().getControl("cadregroupnameview");
            textEdit.setMustInput(true);
        } else {
            // With no cadre groups, the detail panel is hidden and its name field is no longer
            // required, so a hidden empty field cannot block save.
            this.getView().setVisible(Boolean.FALSE, new String[] {"cadreflexpanelap"});
            TextEdit textEdit = this.getView().getControl("cadregroupnameview");
            textEdit.setMustInput(false);
        }

        int specialGroupEntryLong = this.getModel().getEntryRowCount("specialgroupentry");

        if (specialGroupEntryLong > 0) {
            EntryGrid specialGroupEntry = this.getControl("specialgroupentry");
            specialGroupEntry.selectRows(0);
            OrmLocaleValue specialGroupName =
                (OrmLocaleValue)this.getModel().getValue("specialgroupname", 0);
            this.getModel().setValue("specialgroupnameview", specialGroupName);
            // Clears the model's changed flag after the load-time copies, including the cadre name
            // copy above. This happens only when at least one special group exists.
            this.getModel().setDataChanged(false);
            TextEdit textEdit = this.getView().getControl("specialgroupnameview");
            textEdit.setMustInput(true);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"specialflexpanelap"});
            TextEdit textEdit = this.getView().getControl("specialgroupnameview");
            textEdit.setMustInput(false);
        }

    }

    // 设置组织范围下管理范围F7
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        // The managing-organization check and the position, level and grade chain are separate if
        // statements. A property name matches at most one branch in practice.
        String name = evt.getProperty().getName();

        // 项目中设置管理范围的高级过滤
        if ("manageorg".equals(name)) {
            // These custom parameters go to the lookup list as its structure-project settings: one
            // project id, sent as a JSON array, and "manageorg" as the parent property.
            Map<String, Object> customParams = evt.getFormShowParameter().getCustomParams();

            // 是否过滤全地区标记-传true则不过滤全地区
            customParams.put("struct_project_is_to_all_areas", "true");
            List<Long> ids = Collections.singletonList(ManageOrgConstants.ID_MANAGEORG);
            customParams.put("struct_project_ids", SerializationUtils.toJsonString(ids));
            customParams.put("custom_parent_f7_prop", "manageorg");

            // 获取控制分类
            String controlClass = (this.getModel().getValue("controlclass")).toString();
            // 只显示已审核且启用的管理组织，干部业务下排除已配置的管理组织
            QFilter listQFilter = new QFilter("status", "=", "C");
            listQFilter.and("enable", "=", "1");
            if (HRStringUtils.equals(controlClass, "1")) {
                // For class "1", managing organizations already used by stored ranges are
                // excluded. For example, stored ranges using 101 and 102 add "id not in
                // (101,102)". An empty list skips this clause.
                DynamicObject[] onBusManageOrgInfo = MANAGE_ORG_RANGE_QUERY_SERVICE.getOnBusManageOrgInfo("1", null);
                List<Long> manageOrgIdList =
                    Arrays.stream(onBusManageOrgInfo).map(dynamicObject -> dynamicObject.getLong("manageorg.id"))
                        .collect(Collectors.toList());
                if (manageOrgIdList.size() > 0) {
                    listQFilter.and("id", "not in", manageOrgIdList);
                }
            }

            // Always limits the list to the administrative organization ids of the
            // managing-organization structure, on top of the clauses above.
            ArrayList<Long> admOrgIds = MANAGE_ORG_APPLICATION_SERVICE.queryAdmOrgIdByStructId(ManageOrgConstants.ID_MANAGEORG);
            listQFilter.and(new QFilter("id", "in", admOrgIds));
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            LOG.info("ManageOrgRangePlugin.beforeF7Select.listQFilter{}",listQFilter);
            param.getListFilterParameter().getQFilters().add(listQFilter);

        }

        if ("position".equals(name)) {
            // The selected special group row decides which organization sub-entry drives the
            // filter, so a row must be selected for this index to be valid.
            int specialGroupEntry = this.getView().getModel().getEntryCurrentRowIndex("specialgroupentry");
            DynamicObjectCollection dynamicObjectCollection = ((DynamicObject)this.getModel()
                .getEntryEntity("specialgroupentry").get(specialGroupEntry))
                    .getDynamicObjectCollection("specialorgentry");
            if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
                // Organization ids after expanding the rows marked to include sub-levels (see
                // getOrgIdList).
                List<Long> specialIncludeSubFalse = getOrgIdList(dynamicObjectCollection);

                if (specialIncludeSubFalse.size() > 0) {
                    QFilter admOrgFilter = new QFilter("adminorg.id", "in", specialIncludeSubFalse);
                    // Besides filtering the list, the serialized filter is passed in the
                    // "bizQFilterKey" custom parameter for the opened list form to read.
                    evt.getFormShowParameter().setCustomParam("bizQFilterKey", admOrgFilter.toSerializedString());
                    ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
                    param.getListFilterParameter().getQFilters().add(admOrgFilter);
                }
            } else {
                QFilter admOrgFilter = new QFilter("adminorg.id", "in", null);
                evt.getFormShowParameter().setCustomParam("bizQFilterKey", admOrgFilter.toSerializedString());
                ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
                param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", null));
            }
        } else if ("stposition".equals(name)) {
            int specialGroupEntry = this.getView().getModel().getEntryCurrentRowIndex("specialgroupentry");
            DynamicObjectCollection dynamicObjectCollection = ((DynamicObject)this.getModel()
                .getEntryEntity("specialgroupentry").get(specialGroupEntry))
                    .getDynamicObjectCollection("specialorgentry");
            if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
                List<Long> specialIncludeSubFalse = getOrgIdList(dynamicObjectCollection);

                if (specialIncludeSubFalse.size() > 0) {
                    // Collects standard positions from the backend reply. The reply is a map whose
                    // "data" list holds one map per organization, with a Boolean "exist" and a
                    // "standardPositions" list.
                    List<DynamicObject> stPositionList = new ArrayList<>(10);
                    Map<String, Object> stringObjectMap = queryStandardPositionByOrg(specialIncludeSubFalse);

                    if (stringObjectMap != null && stringObjectMap.size() > 0) {
                        List<Map<String, Object>> data = (ArrayList<Map<String, Object>>)stringObjectMap.get("data");
                        if (data != null && data.size() > 0) {
                            for (Map<String, Object> datum : data) {
                                // Only entries with "exist" true contribute, and "exist" must be
                                // present because the cast value is unboxed. For example, one
                                // organization with positions 7 and 8 plus one with exist false
                                // gives "id in (7,8)".
                                if ((Boolean)datum.get("exist")) {
                                    stPositionList.addAll((List<DynamicObject>)datum.get("standardPositions"));
                                }
                            }

                            // If the reply map or its data list is empty, no filter is added on
                            // this path.
                            List<Long> idList =
                                stPositionList.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
                            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
                            param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idList));
                        }
                    }
                }
            } else {
                ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
                param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", null));
            }

        } else if ("joblevel".equals(name) || "cadrejoblevel".equals(name)) {
            // Job level and job grade lookups, for both groups, list only entries whose scheme is
            // the current version.
            QFilter filter = new QFilter("joblevelscm.iscurrentversion", "=", "1");
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            param.getListFilterParameter().getQFilters().add(filter);
        } else if ("jobgrade".equals(name) || "cadrejobgrade".equals(name)) {
            QFilter filter = new QFilter("jobgradescm.iscurrentversion", "=", "1");
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            param.getListFilterParameter().getQFilters().add(filter);
        }

    }

    /**
     * Turns organization rows into ids. A row without sub-levels contributes its own id. A row
     * with sub-levels contributes a long-number prefix, and all current, audited, enabled
     * organizations matching that prefix are appended. For example, an id-10 row without
     * sub-levels plus a prefix-P row whose organization and two children match gives [10, P's id,
     * child1, child2]. Ids are not de-duplicated.
     */
    private List<Long> getOrgIdList(DynamicObjectCollection dynamicObjectCollection) {
        // 获取包含下级组织的组织
        List<String> specialIncludeSubTrue = dynamicObjectCollection.stream()
            .filter(dynamicObject -> dynamicObject.getBoolean("specialincludesub"))
            .map(dynamicObject -> dynamicObject.getString("specialadmorg.structlongnumber")).collect(Collectors.toList());

        // 获取不包含下级组织的组织
        List<Long> specialIncludeSubFalse = dynamicObjectCollection.stream()
            .filter(dynamicObject -> !dynamicObject.getBoolean("specialincludesub"))
            .map(dynamicObject -> dynamicObject.getLong("specialadmorg.id")).collect(Collectors.toList());

        // Base conditions on every loaded organization: current version, status "C" and enabled.
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1").and(new QFilter("status", "=", "C"))
            .and(new QFilter("enable", "=", "1"));

        if (specialIncludeSubTrue.size() > 0) {
            // 按组织长编码查询包含的下级组织
            QFilter orQFilter = new QFilter("1", "=", "1");

            for (int i = 0; i < specialIncludeSubTrue.size(); i++) {
                if (i == 0) {
                        orQFilter = new QFilter("structlongnumber", "like", specialIncludeSubTrue.get(0) + "%");
                } else {
                    orQFilter.or(new QFilter("structlongnumber", "like", specialIncludeSubTrue.get(i) + "%"));
                }
            }

          // The OR group is AND-ed onto the base conditions, so every prefix match must also be
          // current, audited and enabled.
          qFilter.and(orQFilter);
            DynamicObject[] admList = ADMORG_HELPER.loadDynamicObjectArray(new QFilter[] {qFilter});

            // The organizations found are appended to the list of rows without sub-levels, so both
            // kinds end up in one list.
            if (admList != null && admList.length > 0) {
                List<Long> idList = Arrays.stream(admList).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
                specialIncludeSubFalse.addAll(idList);
            }
        }
        return specialIncludeSubFalse;
    }

    /**
     * Calls the standard-position query through the HR micro-service helper, using the app, cloud
     * and service names as strings. The untyped reply is cast to a map without checks.
     */
    public static Map<String, Object> queryStandardPositionByOrg(List<Long> orgIdList) {
        return (Map<String, Object>)HRMServiceHelper.invokeBizService("hrmp", "hbpm", "IStandardPositionQueryService",
            "queryStandardPositionByOrg", new Object[] {orgIdList });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {

        // Reacts to field edits. Only the listed property names do anything; all others fall to
        // the empty default.
        String propName = args.getProperty().getName();

        switch (propName) {
            // 改变多文本框的内容，改变左侧分录的显示内容
            case "cadregroupnameview":
            case "cadregroupdescview":
                // The view fields edit the selected group row. Dropping the trailing "view" gives
                // the entry field, so "cadregroupdescview" writes "cadregroupdesc" on the current
                // cadre row.
                OrmLocaleValue cadreGroupNameOrDesc = (OrmLocaleValue)this.getModel().getValue(propName);
                int cadreRowIndex = this.getModel().getEntryCurrentRowIndex("cadregroupentry");
                this.getModel().setValue(HRStringUtils.substringBeforeLast(propName, "view"), cadreGroupNameOrDesc, cadreRowIndex);

                break;
            // 改变多文本框的内容，改变左侧分录的显示内容
            case "specialgroupnameview":
            case "specialgroupdescview":
                OrmLocaleValue specialGroupNameOrDesc = (OrmLocaleValue)this.getModel().getValue(propName);
                int rowIndex = this.getModel().getEntryCurrentRowIndex("specialgroupentry");
                this.getModel().setValue(HRStringUtils.substringBeforeLast(propName, "view"), specialGroupNameOrDesc,
                    rowIndex);

                break;
            // 改变是否无限制值，清空对应字段并设置是否可编辑
            case "cadrenolimit":
                // A "no limit" switch set to true clears its criterion and disables it. Any other
                // value re-enables it. Only row 0 of the criteria sub-entry is affected, and only
                // the first change-set item is read.
                Object newCadreValue = args.getChangeSet()[0].getNewValue();
                if (Boolean.TRUE.equals(newCadreValue)) {
                    this.getModel().setValue("cadrecategory", null);
                    this.getView().setEnable(Boolean.FALSE, 0, new String[] {"cadrecategory"});
                } else {
                    this.getView().setEnable(Boolean.TRUE, 0, new String[] {"cadrecategory"});
                }
                break;
            case "positiontypenolimit":
                Object newPositionTypeValue = args.getChangeSet()[0].getNewValue();
                // Position type without limit clears and locks all three position fields together:
                // position, standard position and job.
                if (Boolean.TRUE.equals(newPositionTypeValue)) {
                    this.getModel().setValue("position", null);
                    this.getModel().setValue("stposition", null);
                    this.getModel().setValue("job", null);
                    this.getView().setEnable(Boolean.FALSE, 0, new String[] {"position",
                        "stposition", "job"});

                } else {
                    this.getView().setEnable(Boolean.TRUE, 0, new String[] {"position",
                        "stposition", "job"});
                }
                break;
            case "joblevelnolimit":
                Object newLvValue = args.getChangeSet()[0].getNewValue();
                if (Boolean.TRUE.equals(newLvValue)) {
                    this.getModel().setValue("joblevel", null);
                    this.getView().setEnable(Boolean.FALSE, 0, new String[] {"joblevel"});

                } else {
                    this.getView().setEnable(Boolean.TRUE, 0, new String[] {"joblevel"});
                }
                break;
            case "jobgradenolimit":
                Object newGdValue = args.getChangeSet()[0].getNewValue();
                if (Boolean.TRUE.equals(newGdValue)) {
                    this.getModel().setValue("jobgrade", null);
                    this.getView().setEnable(Boolean.FALSE, 0, new String[] {"jobgrade"});

                } else {
                    this.getView().setEnable(Boolean.TRUE, 0, new String[] {"jobgrade"});
                }
                break;
            case "cadrejoblevelnolimit":
                Object newCadreLvValue = args.getChangeSet()[0].getNewValue();
                if (Boolean.TRUE.equals(newCadreLvValue)) {
                    this.getModel().setValue("cadrejoblevel", null);
                    this.getView().setEnable(Boolean.FALSE, 0, new String[] {"cadrejoblevel"});

                } else {
                    this.getView().setEnable(Boolean.TRUE, 0, new String[] {"cadrejoblevel"});
                }
                break;
            case "cadrejobgradenolimit":
                Object newCadreGdValue = args.getChangeSet()[0].getNewValue();
                if (Boolean.TRUE.equals(newCadreGdValue)) {
                    this.getModel().setValue("cadrejobgrade", null);
                    this.getView().setEnable(Boolean.FALSE, 0, new String[] {"cadrejobgrade"});

                } else {
                    this.getView().setEnable(Boolean.TRUE, 0, new String[] {"cadrejobgrade"});
                }
                break;

            case "positiontype":
                // Any change of position type clears the chosen positions and turns the no-limit
                // switch off, since earlier picks may no longer match the new type.
                this.setPositionTypeEmpty();
                break;
            // 包含下级组织变化时，岗位类型为1或0则清空岗位相关字段
            case "specialincludesub":
                // Position choices depend on the organization rows, so flipping include-sub-levels
                // clears them when the row-0 position type is "1" or "0". That value must be
                // non-null because toString is called on it.
                if (HRStringUtils.equals(this.getModel().getValue("positiontype", 0).toString(),
                    "1")
                    || HRStringUtils.equals(
                        this.getModel().getValue("positiontype", 0).toString(),
                        "0")) {
                    this.setPositionTypeEmpty();
                }

                break;
            // 改变管理组织时，重置干部组合配置分录
            case "manageorg":
                // A new managing organization invalidates the cadre groups, so they are reset to
                // one empty row before the cadre label is re-evaluated.
                this.setSpecialGroupEntryEmpty();
                Object controlClass = this.getModel().getValue("controlclass");
                if (HRStringUtils.equals(controlClass.toString(), "1")) {
                    this.modifyCadreLab();
                }
                break;

            case "controlclass":
                // Switching control class also resets the cadre groups. A null new value is
                // treated like "0", which hides both labels.
                this.setSpecialGroupEntryEmpty();
                Object newValue = args.getChangeSet()[0].getNewValue();
                if (null != newValue && HRStringUtils.equals(newValue.toString(), "1")) {
                    this.modifyCadreLab();
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[] {"labelap", "vectorap"});
                }
                break;

            default:
                break;
        }

    }

    /**
     * Shows "vectorap", then checks the managing organization against the managing-organization
     * service. If found, it shows "labelap" and lets the range service fill cadre data into the
     * view; if not found, it hides the label. With no managing organization set, the label is left
     * as it was.
     */
    private void modifyCadreLab() {
        this.getView().setVisible(Boolean.TRUE, new String[] {"vectorap"});
        DynamicObject manageOrg = this.getModel().getDataEntity().getDynamicObject("manageorg");
        if (manageOrg != null) {
            DynamicObject manageOrgById = CADRE_MANAGE_ORG_QUERY_SERVICE.getManageOrgById(manageOrg.getLong("id"));
            if (manageOrgById != null) {
                this.getView().setVisible(Boolean.TRUE, new String[] {"labelap"});
                MANAGE_ORG_RANGE_SERVICE.setCadreInfo(this.getView());
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"labelap"});
            }
        }
    }

    /**
     * Clears the three position fields and resets the no-limit switch to false, so the position
     * criteria start empty.
     */
    private void setPositionTypeEmpty() {

        this.getModel().setValue("position", null);
        this.getModel().setValue("stposition", null);
        this.getModel().setValue("job", null);
        this.getModel().setValue("positiontypenolimit", Boolean.FALSE);

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // The range service receives the event, so it can stop the save before the operation runs
        // when required fields or group names fail its check.
        if (HRStringUtils.equals(evt.getItemKey(), "bar_save")) {
            // 必录校验
            MANAGE_ORG_RANGE_SERVICE.checkRequiredAndGroupName(this.getView(), evt);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();

        // Both delete operations count rows across the two group entries together. For example, 1
        // cadre and 0 special rows is refused, while 1 cadre and 1 special row may be deleted, so
        // at least one group always remains.
        if (HRStringUtils.equals(operateKey, "deletecadregroupentry")
            || HRStringUtils.equals(operateKey, "deletespecialgroupentry")) {

            DynamicObjectCollection specialGroupEntry =
                this.getModel().getEntryEntity("specialgroupentry");

            DynamicObjectCollection cadreGroupEntry =
                this.getModel().getEntryEntity("cadregroupentry");

            // 干部与特殊的分录数量为1时，不可删除
            if ((specialGroupEntry.size() + cadreGroupEntry.size()) == 1) {

                this.getView().showTipNotification(
                    ResManager.loadKDString("不可删除，请至少配置管理范围内的一个组合内容。", "ManageOrgRangePlugin_0", "sihc-soefam-formplugin"));

                args.setCancel(true);
            }

        } else if ("save".equals(operateKey)) {
            // 通过ischeck标记是否已确认过引用提示
            String isCheck = this.getView().getPageCache().get("ischeck");

            // 已提示过，不再提示
            if (HRStringUtils.equals("1", isCheck)) {
                this.getPageCache().put("ischeck", "0");
            } else {
                OperationStatus status = this.getView().getFormShowParameter().getStatus();

                if (status.equals(OperationStatus.EDIT)) {
                    // Only in edit status: finds the stored range for this managing organization
                    // with control class "1", to learn whether it is enabled.
                    Long manageOrgId = getModel().getDataEntity().getLong("manageorg.id");
                    QFilter qFilter = new QFilter("manageorg", "=", manageOrgId);
                    qFilter.and("controlclass", "=",
                        "1");
                    DynamicObject[] manOrgRangeByFilter =
                        MANAGE_ORG_RANGE_QUERY_SERVICE.getManOrgRangeByFilter(qFilter);
                    // Defaults to an empty string, so when no stored range is found the enable
                    // check fails and no confirmation is shown.
                    String enable = "";
                    if (manOrgRangeByFilter != null && manOrgRangeByFilter.length > 0) {
                        enable = manOrgRangeByFilter[0].getString("enable");
                    }
                    if (HRStringUtils.equals(getModel().getValue("controlclass").toString(), "1")
                        && HRStringUtils.equals(enable, "1")) {
                        // 外事管理范围控制分类为干部，校验外事管理范围改变后该管理组织是否已被备案库使用
                        FilPerDomainService filPerDomainService = new FilPerDomainService();
                        // The confirmation appears only if the stored range is enabled, the form's
                        // class is "1", and this managing organization is among those already used
                        // by filing records.
                        List<Long> fileManageOrg = filPerDomainService.getUsedManageOrgIdList();
                        if (fileManageOrg.contains(getModel().getDataEntity().getLong("manageorg.id"))) {
                            // 该外事管理范围已被引用，修改将会影响备案人员的外事管理权归属，确定要修改吗？
                            ConfirmCallBackListener confirmCallBackListener =
                                new ConfirmCallBackListener("soefam_manorgrange", this);
                            this.getView()
                                .showConfirm(
                                    ResManager.loadKDString(
                                        "该外事管理范围已被引用，修改将会影响备案人员的外事管理权归属，确定要修改吗？",
                                        "ManageOrgRangePlugin_1", "sihc-soefam-formplugin", new Object[0]),
                                    MessageBoxOptions.OKCancel, confirmCallBackListener);
                            // Stops this save. It continues only through confirmCallBack, which
                            // re-invokes save with the flag set.
                            args.setCancel(true);
                        }
                    }
                }
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // 删除操作判断分录行数是否为0，为0时隐藏分组面板
        if (HRStringUtils.equals(operateKey, "deletespecialgroupentry")) {
            DynamicObjectCollection specialGroupEntry =
                this.getModel().getEntryEntity("specialgroupentry");
            // After a group delete, an empty entry hides its detail panel and drops the required
            // name. Otherwise the first row is re-selected only when the current index is 0.
            if (specialGroupEntry.size() == 0) {
                this.getView().setVisible(Boolean.FALSE, new String[] {"specialflexpanelap"});
                TextEdit textEdit = this.getView().getControl("specialgroupnameview");
                textEdit.setMustInput(false);
            } else {
                if (this.getModel().getEntryCurrentRowIndex("specialgroupentry") == 0) {
                    EntryGrid specialgroupentry = this.getControl("specialgroupentry");
                    specialgroupentry.selectRows(0);
                }
            }
        } else if (HRStringUtils.equals(operateKey, "deletecadregroupentry")) {
            DynamicObjectCollection cadreGroupEntry =
                this.getModel().getEntryEntity("cadregroupentry");
            if (cadreGroupEntry.size() == 0) {
                this.getView().setVisible(Boolean.FALSE, new String[] {"cadreflexpanelap"});
                TextEdit textEdit = this.getView().getControl("cadregroupnameview");
                textEdit.setMustInput(false);
            } else {
                if (this.getModel().getEntryCurrentRowIndex("cadregroupentry") == 0) {
                    EntryGrid cadregroupentry = this.getControl("cadregroupentry");
                    cadregroupentry.selectRows(0);
                }
            }
        } else if (HRStringUtils.equals(operateKey, "newcadregroupentry")) {
            // 显示干部面板、设置组合配置名称必录、清空新增行的组合配置名称和说明
            this.getView().setVisible(Boolean.TRUE, new String[] {"cadreflexpanelap"});
            TextEdit textEdit = this.getView().getControl("cadregroupnameview");
            textEdit.setMustInput(true);
            // New groups are appended last, so the new row is at size minus one. Its name and
            // description are cleared there, and the panel is shown with the name required.
            int size = this.getModel().getEntryEntity("cadregroupentry").size();
            this.getModel().setValue("cadregroupname", null, size - 1);
            this.getModel().setValue("cadregroupdesc", null, size - 1);
        } else if (HRStringUtils.equals(operateKey, "newspecialgroupentry")) {
            // 显示特殊岗位面板、设置组合配置名称必录、清空新增行的组合配置名称和说明
            this.getView().setVisible(Boolean.TRUE, new String[] {"specialflexpanelap"});
            TextEdit textEdit = this.getView().getControl("specialgroupnameview");
            textEdit.setMustInput(true);
            int size = this.getModel().getEntryEntity("specialgroupentry").size();
            this.getModel().setValue("specialgroupname", null, size - 1);
            this.getModel().setValue("specialgroupdesc", null, size - 1);
        } else if (HRStringUtils.equals(operateKey, "specialdeleteentry")) {
            // 点击删除组织，判断是否将岗位设为空

            if (HRStringUtils.equals(this.getModel().getValue("positiontype", 0).toString(),
                "1")
                || HRStringUtils.equals(
                    this.getModel().getValue("positiontype", 0).toString(),
                    "0")) {
                this.setPositionTypeEmpty();
            }

        } else if (HRStringUtils.equals(operateKey, "save")
            && afterDoOperationEventArgs.getOperationResult().isSuccess()) {

            // Runs only after a successful save. It reads the stored range again with class "1" to
            // decide which follow-up applies.
            Long manageOrgId = getModel().getDataEntity().getLong("manageorg.id");
            QFilter qFilter = new QFilter("manageorg", "=", manageOrgId);
            qFilter.and("controlclass", "=", "1");
            DynamicObject[] manOrgRangeByFilter =
                MANAGE_ORG_RANGE_QUERY_SERVICE.getManOrgRangeByFilter(qFilter);
            String enable = "";
            if (manOrgRangeByFilter != null && manOrgRangeByFilter.length > 0) {
                enable = manOrgRangeByFilter[0].getString("enable");
            }
            // The first branch checks the stored enable value, while the second checks the form's
            // own enable and class "0". The first branch sends this record's id as a one-element
            // list to the rule task.
            if (HRStringUtils.equals(enable, "1") && HRStringUtils.equals(this.getModel().getValue("controlclass").toString(),
                "1")) {
                // 控制分类为干部的生效的外事管理范围，保存后重新计算备案库的外事管理权
                long id = getModel().getDataEntity().getLong("id");
                ArrayList<Long> idList = new ArrayList<>(1);
                idList.add(id);
                FIL_PER_RULE_TASK.dispatchRuleTask("0", idList, null, getView());
            } else if (HRStringUtils.equals(this.getModel().getValue("enable").toString(), "1") && HRStringUtils.equals(this.getModel().getValue("controlclass").toString(),
                    "0")) {
                // 更新该管理组织在备案库及证照上的外事管理权
                MANAGE_ORG_APPLICATION_SERVICE.updateManageOrgForFilPerAndCert(manageOrgId);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();

        // Only Yes on this callback id restarts the save. Cancel leaves "ischeck" unchanged, so
        // the earlier save stays cancelled.
        if (MessageBoxResult.Yes.equals(result)) {

            if ("soefam_manorgrange".equals(messageBoxClosedEvent.getCallBackId())) {

                this.getView().getPageCache().put("ischeck", "1");
                this.getView().invokeOperation("save");
            }
        }
    }

    @Override
    public void click(EventObject event) {
        super.click(event);
        Control control = (Control)event.getSource();
        String key = control.getKey();
        if ("cadreaddorg".equalsIgnoreCase(key)
            || "specialaddorg".equalsIgnoreCase(key)) {
            String entityKey = null;
            // Maps each label to the prefix that showOrgGroupF7 turns into an entry key: "cadre"
            // gives "cadreorgentry".
            switch (key) {
                case "cadreaddorg":
                    entityKey = "cadre";
                    break;
                case "specialaddorg":
                    entityKey = "special";
                    break;
                default:
                    break;
            }
            // 处理弹出的选择组织的对话框
            showOrgGroupF7(entityKey);
        }

        if ("labelap".equalsIgnoreCase(key)) {
            // 重置干部组合配置分录
            setSpecialGroupEntryEmpty();
            // Clicking the cadre label rebuilds the cadre groups from scratch, then refills them
            // from the range service.
            MANAGE_ORG_RANGE_SERVICE.setCadreInfo(this.getView());
        }

    }

    /**
     * 清空干部组合配置分录，插入一行新数据并选中
     */
    private void setSpecialGroupEntryEmpty() {
        // Deletes every row by listing all indexes (3 rows gives [0,1,2]), inserts one row,
        // refreshes row 0 of "cadreentry", and selects the new row with its name required.
        int cadregroupentry = this.getModel().getEntryRowCount("cadregroupentry");
        int[] array = new int[cadregroupentry];
        for (int i = 0; i < cadregroupentry; i++) {
            array[i] = i;
        }
        this.getModel().deleteEntryRows("cadregroupentry", array);
        this.getModel().insertEntryRow("cadregroupentry", 1);
        this.getView().updateView("cadreentry", 0);
        this.getView().setVisible(Boolean.TRUE, new String[] {"cadreflexpanelap"});
        TextEdit textEdit = this.getView().getControl("cadregroupnameview");
        textEdit.setMustInput(true);
        EntryGrid cadregroupentryGrid =
            this.getControl("cadregroupentry");
        cadregroupentryGrid.selectRows(0);
    }

    private void showOrgGroupF7(String entityKey) {
        // Opens a multi-select, modal list of audited organizations. The close callback id is
        // prefix plus "orgentry", which closedCallBack uses to choose the target entry.
        ListShowParameter listShowParameter =
            ShowFormHelper.createShowListForm("haos_adminorghr", true);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, entityKey + "orgentry"));
        listShowParameter.setShowUsed(true);
        listShowParameter.getListFilterParameter().getQFilters()
            .add(new QFilter("status", "=", "C"));
        DynamicObjectCollection entryEntity =
            this.getModel().getEntryEntity(entityKey + "orgentry");
        List<Long> excludeParam = extractParamToList(entryEntity, entityKey);

        // Organizations already in the entry are left out. For example, prefix "special" with rows
        // holding 5 and 9 adds "id not in (5,9)".
        QFilter qFilter = new QFilter("id", "not in", excludeParam);
        listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        this.getView().showForm(listShowParameter);
    }

    /**
     * 提取动态对象集合中的组织ID为列表。
     *
     * @param entryEntity 动态对象集合
     * @param entityKey 实体键名
     * @return 提取出的ID列表
     */
    private List<Long> extractParamToList(DynamicObjectCollection entryEntity, String entityKey) {
        // Reads the prefix plus "admorg" field of each row and drops rows whose organization is
        // empty, so the exclusion list holds only real ids.
        List<Long> idList = entryEntity.stream().map(dynamicObject -> {
            DynamicObject admorgs = dynamicObject.getDynamicObject(entityKey + "admorg");
            if (admorgs != null) {
                return admorgs.getLong("id");
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());

        return idList;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        AbstractFormDataModel dataModel = (AbstractFormDataModel)this.getModel();

        // 从事件参数中获取调用者传递过来的返回值
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        // A dialog closed with nothing selected changes nothing.
        if (returnData == null || returnData.isEmpty()) {
            return;
        }
        if (actionId.equals("cadreorgentry")) {
            // Selected organizations are appended after the existing rows. For example, 2 existing
            // rows and 3 picks fill rows 2, 3 and 4, each with include-sub-levels false.
            int rowIndex = dataModel.getEntityEntity("cadreorgentry").size();
            for (ListSelectedRow listSelectedRow : returnData) {
                Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                getModel().insertEntryRow("cadreorgentry", rowIndex);
                this.getModel().setValue("cadreadmorg", primaryKeyValue, rowIndex);
                this.getModel().setValue("cadreincludesub", Boolean.FALSE, rowIndex);
                rowIndex++;
            }
        } else if (actionId.equals("specialorgentry")) {
            int rowIndex = dataModel.getEntityEntity("specialorgentry").size();
            for (ListSelectedRow listSelectedRow : returnData) {
                Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                getModel().insertEntryRow("specialorgentry", rowIndex);
                this.getModel().setValue("specialadmorg", primaryKeyValue, rowIndex);
                this.getModel().setValue("specialincludesub", Boolean.FALSE, rowIndex);
                rowIndex++;
            }

        }

    }

    /**
     * 行单击事件监听方法。
     *
     * @param evt 行点击事件，包含触发事件的详细信息
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (!status.equals(OperationStatus.VIEW)) {
            // Outside view status, clicking any group row enables "filtergridap".
            this.getView().setEnable(Boolean.TRUE, new String[] {"filtergridap"});
        }
        evt.getRow();
        String key = ((CardEntry)evt.getSource()).getKey();
        // The key of the clicked card entry selects the branch, so both grids share one handler.
        if (key.equals("cadregroupentry")) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("cadregroupentry");

            // Highlights the clicked card before copying its name and description into the
            // right-hand view fields.
            fillActConfigData(rowIndex, "cadregroupentry");

            OrmLocaleValue groupName = (OrmLocaleValue)this.getModel().getValue("cadregroupname", rowIndex);

            this.getModel().setValue("cadregroupnameview", groupName);

            OrmLocaleValue groupDesc = (OrmLocaleValue)this.getModel().getValue("cadregroupdesc", rowIndex);

            this.getModel().setValue("cadregroupdescview", groupDesc);

            DynamicObjectCollection cadreEntity =
                (DynamicObjectCollection)this.getModel().getValue("cadreentry", rowIndex);

            // Reads the first criteria row of the clicked group and disables each field whose
            // no-limit flag is set. That row must exist, because get(0) is called on it directly.
            // Fields are only disabled here, never re-enabled.
            if (Objects.nonNull(cadreEntity) && Objects.nonNull(cadreEntity.get(0))) {

                if (cadreEntity.get(0).getBoolean("cadrenolimit")) {
                    this.getView().setEnable(Boolean.FALSE, 0, new String[] {"cadrecategory"});
                }

                if (cadreEntity.get(0).getBoolean("cadrejoblevelnolimit")) {
                    this.getView().setEnable(Boolean.FALSE, 0, new String[] {"cadrejoblevel"});
                }

                if (cadreEntity.get(0).getBoolean("cadrejobgradenolimit")) {
                    this.getView().setEnable(Boolean.FALSE, 0, new String[] {"cadrejobgrade"});
                }

            }

        } else if (key.equals("specialgroupentry")) {

            int rowIndex = this.getModel().getEntryCurrentRowIndex("specialgroupentry");

            fillActConfigData(rowIndex, "specialgroupentry");

            OrmLocaleValue groupName = (OrmLocaleValue)this.getModel().getValue("specialgroupname", rowIndex);

            this.getModel().setValue("specialgroupnameview", groupName);

            OrmLocaleValue groupDesc = (OrmLocaleValue)this.getModel().getValue("specialgroupdesc", rowIndex);

            this.getModel().setValue("specialgroupdescview", groupDesc);

            DynamicObjectCollection cadSubEntity =
                (DynamicObjectCollection)this.getModel().getValue("specialentry", rowIndex);

            // Same rule for special groups: the position, level and grade fields are locked when
            // their no-limit flags are set on the first criteria row.
            if (Objects.nonNull(cadSubEntity) && Objects.nonNull(cadSubEntity.get(0))) {
                if (cadSubEntity.get(0).getBoolean("positiontypenolimit")) {
                    this.getView().setEnable(Boolean.FALSE, 0, new String[] {"position",
                        "stposition", "job"});
                }
                if (cadSubEntity.get(0).getBoolean("joblevelnolimit")) {
                    this.getView().setEnable(Boolean.FALSE, 0, new String[] {"joblevel"});
                }
                if (cadSubEntity.get(0).getBoolean("jobgradenolimit")) {
                    this.getView().setEnable(Boolean.FALSE, 0, new String[] {"jobgrade"});
                }
            }
        }

    }

    /**
     * Stores the selected index under "currentIndex" in the page cache. It then recolours every
     * card: the selected row gets the theme colour and the others "#000000". For example, 3 rows
     * with index 1 colour only row 1. Both panels of a row share one property map.
     */
    public void fillActConfigData(int currentIndex, String entryKey) {
        this.getPageCache().put("currentIndex", String.valueOf(currentIndex));
        int rowCount = this.getModel().getEntryRowCount(entryKey);
        for (int i = 0; i < rowCount; i++) {
            String fc = "#000000";
            if (i == currentIndex) {
                fc = "var(--theme-color)";
            }
            Map<String, Object> root = new HashMap<>(1);
            Map<String, Object> map = new HashMap<>(1);
            map.put("fc", fc);
            root.put("cardentryflexpanelap1", map);

            root.put("cardentryflexpanelap11", map);
            EntryGrid entryGrid = this.getControl(entryKey);
            entryGrid.setCustomProperties(entryKey, i, root);
        }

    }
}
