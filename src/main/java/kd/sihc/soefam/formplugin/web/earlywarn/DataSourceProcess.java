/*
 * Acts as an early-warning data source over outbound-visit applications. buildFilter turns the
 * configured filter condition into a QFilter. getData loads the matching bills, optionally narrows
 * them with the warning's formula, and splits each bill into one copy per visiting person. It then
 * groups the copies by person and gives each group's first copy the credential types found by the
 * certificate query service for that person and those bills; only persons with a non-empty list
 * are returned. getSearchFields, fetchField, fetchFields and addFormulaSourceFields collect the
 * property paths needed by filters, message templates, receivers, grouping and the formula, and
 * the two tree methods feed the message field picker.
 */
package kd.sihc.soefam.formplugin.web.earlywarn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.kit.StringTemplateParser;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnDataSource;
import kd.bos.entity.earlywarn.warnschedule.MessageContent;
import kd.bos.entity.earlywarn.warnschedule.MessageTableColumn;
import kd.bos.entity.earlywarn.warnschedule.WarnMessageConfig;
import kd.bos.entity.earlywarn.warnschedule.messageconfig.WarnMessageReceiver;
import kd.bos.entity.earlywarn.warnschedule.messageconfig.WarnMessageReceiverType;
import kd.bos.entity.earlywarn.warnschedule.messageconfig.WarnMessageReceiverTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.service.earlywarn.formula.EWFormulaHandler;
import kd.bos.service.earlywarn.var.IVariableMode;
import kd.bos.service.earlywarn.var.SourceFieldVariable;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

import org.apache.commons.collections4.CollectionUtils;

public class DataSourceProcess implements IEarlyWarnDataSource {

    public static final CertificateQueryService CERTIFICATEQUERYSERVICE = ServiceFactory.getService(CertificateQueryService.class);
    private static final FaApplyQueryService FA_APPLY_QUERY_SERVICE = ServiceFactory.getService(FaApplyQueryService.class);
    private static final Log logger = LogFactory.getLog(DataSourceProcess.class);

    @Override
    public List<QFilter> buildFilter(String dataSourceEntity, FilterCondition filterCondition, EarlyWarnContext context) {
        // A null condition gives an empty list, so getData then receives no QFilter at all.
        if(filterCondition == null){
            return new ArrayList<>();
        }
        MainEntityType dataType = EntityMetadataCache.getDataEntityType(dataSourceEntity);
        FilterBuilder fBuilder = new FilterBuilder(dataType, filterCondition);
        // buildFilter must run before getQFilter, which returns the single filter combined from
        // the condition.
        fBuilder.buildFilter();
        fBuilder.getQFilters();
        QFilter filter = fBuilder.getQFilter();
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(filter);
        return qFilters;
    }

    @Override
    public DynamicObjectCollection getData(String dataSourceEntity, List<QFilter> list, EarlyWarnContext context) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(dataSourceEntity);
        DynamicObjectCollection queryResults = new DynamicObjectCollection();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(dataSourceEntity);
        EWFormulaHandler formulaHandler=new EWFormulaHandler(context, (BillEntityType)mainType);
        // isOnlyEntry is false, so whole property paths are collected, plus the primary key path
        // of any entry collection at the root of a path.
        Set<String> selectProperties = this.getSearchFields(mainType,context,list.toArray(new QFilter[0]),false);
        // Adds each formula source field to selectProperties in place; the returned set holds only
        // the formula fields, which filterAndFillData resolves to properties.
        Set<String> formulaFields = this.addFormulaSourceFields(formulaHandler.getVars(),selectProperties);
        //按过滤条件加载出访申请
        DynamicObject[] baseFilterDynamicObjectProudApply = hrBaseServiceHelper.loadDynamicObjectArray(list.toArray(new QFilter[0]));
        logger.info("DataSourceProcess.getData.baseFilterDynamicObjectProudApply:{}",baseFilterDynamicObjectProudApply.length);
        // With no formula, queryResults receives every bill and the returned key list is empty;
        // with a formula, only the bills for which the formula evaluates to true are added, and
        // their keys are returned.
        List<Object> appIdObjectList = this.filterAndFillData(formulaFields, baseFilterDynamicObjectProudApply, queryResults, formulaHandler);
        //主键值转为Long类型
        List<Long> appIdList = new ArrayList<>(0);
        for (Object appId : appIdObjectList) {
            // Keys come back as Object and are converted through their string form, e.g. a key 123
            // becomes "123" and then 123L; a non-numeric key would throw NumberFormatException.
            appIdList.add(Long.valueOf(appId.toString()));
        }
        logger.info("DataSourceProcess.getData.appIdList:{}" ,appIdList);
        DynamicObjectCollection dynamicObjectProudApply = new DynamicObjectCollection();

        //是否有表达式
        if(!StringUtils.isBlank(formulaHandler.getFormula())) {
            DynamicObject[] faBillByIdList = FA_APPLY_QUERY_SERVICE.getFaBillByIdList(appIdList);
            dynamicObjectProudApply.addAll(Arrays.asList(faBillByIdList));
        }else{
            dynamicObjectProudApply.addAll(Arrays.asList(baseFilterDynamicObjectProudApply));
        }
        // When no bill is left, the method returns an empty collection before any per-person work.
        if(dynamicObjectProudApply.size() == 0){
            return new DynamicObjectCollection();
        }
        logger.info("DataSourceProcess.getData.dynamicObjectProudApply:{}" ,dynamicObjectProudApply.size());
        DynamicObjectCollection proudApplyDynamicObjects = new DynamicObjectCollection();
        // Fan-out: a bill with three vispersonentity rows yields three copies, each carrying
        // person, depemp, filpermanage, recpersontype, company, adminorg and position from its own
        // row.
        for (DynamicObject dynamicObject : dynamicObjectProudApply) {
            DynamicObjectCollection visPersonEntityCollection = dynamicObject.getDynamicObjectCollection("vispersonentity");
            for (DynamicObject vispersonEntity : visPersonEntityCollection) {
                // A fresh empty object of the data source entity first receives all values of the
                // bill through HRDynamicObjectUtils.copy, and the per-person fields then override
                // them.
                DynamicObject dynamicObjectCopy = hrBaseServiceHelper.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(dynamicObject, dynamicObjectCopy);
                dynamicObjectCopy.set("person", vispersonEntity.getDynamicObject("visperson"));
                // Every copy keeps its bill's id, so copies of one bill share an id and the
                // grouping below can gather bill ids per person.
                dynamicObjectCopy.set("id",dynamicObject.getLong("id"));
                dynamicObjectCopy.set("depemp", vispersonEntity.getDynamicObject("visdepemp"));
                dynamicObjectCopy.set("filpermanage", vispersonEntity.getDynamicObject("visfilpermanage"));
                dynamicObjectCopy.set("recpersontype", vispersonEntity.getDynamicObject("visrecpersontype"));
                dynamicObjectCopy.set("company", vispersonEntity.getDynamicObject("affcompany"));
                dynamicObjectCopy.set("adminorg", vispersonEntity.getDynamicObject("inorg"));
                dynamicObjectCopy.set("position", vispersonEntity.getDynamicObject("inposition"));
                // Clearing and then re-adding leaves exactly the current row in the copy's entry,
                // so each copy describes a single person.
                DynamicObjectCollection vispersonentity = dynamicObjectCopy.getDynamicObjectCollection("vispersonentity");
                vispersonentity.clear();
                vispersonentity.add(vispersonEntity);
                //过滤不是的vispersonentity
                proudApplyDynamicObjects.add(dynamicObjectCopy);
            }
        }
        //查询出来的所有人员和出访申请map
        Map<Long, List<DynamicObject>> visPersonIdAndProudApply = proudApplyDynamicObjects.stream().collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("person.id")));
        //查询每个人下面所有的对应的出访申请的证件
        // 遍历每个人和出访申请的Map
        for (Map.Entry<Long, List<DynamicObject>> entry : visPersonIdAndProudApply.entrySet()) {
            // Collects that person's bill ids, e.g. person 7 on bills 100 and 101 gives [100,
            // 101]; this runs one query per person.
            List<Long> appIds = entry.getValue().stream().map(person->person.getLong("id"))
                    .collect(Collectors.toList());
            // 查询每个人下面所有的对应的出访申请的证件
            DynamicObject[] dynamicObjects = CERTIFICATEQUERYSERVICE.queryReturnRegByPersonIdAndFaIds(entry.getKey(), appIds);
            // 将查询结果设置到新的字段中
            List<DynamicObject> certificateList = Arrays.stream(dynamicObjects).map(certificate ->
                    certificate.getDynamicObject("certificate").getDynamicObject("concerttype")).collect(Collectors.toList());
            // Only the first copy in each group receives the list, and only that copy is read
            // below, so each person yields at most one output row.
            entry.getValue().get(0).set("concerttype", certificateList);
        }
        Collection<List<DynamicObject>> values = visPersonIdAndProudApply.values();
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        for (List<DynamicObject> value : values) {
            //只要list中的任何一条满足收回证件就可以
            if(value.get(0).get("concerttype") == null ){
                continue;
            }
            if(((List<DynamicObject>) value.get(0).get("concerttype") ).size() == 0){
                continue;
            }
            // The returned row is the person's first copy, holding the bill values overridden for
            // that person together with the concerttype list.
            dynamicObjects.add(value.get(0));
        }
        logger.info("DataSourceProcess.getData.returnDynamicObjects:{}" ,dynamicObjects.size());
        return dynamicObjects;
    }
    
    @Override
    public List<Map<String, Object>> getCommonFilterColumns(String sourceEntity) {
        // A blank entity name returns an empty column list without any metadata lookup.
        if(StringUtils.isBlank(sourceEntity)){
            return new ArrayList<>();
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceEntity);
        EntityTypeUtil helper = new EntityTypeUtil();
        return helper.getFilterColumns(mainEntityType);
    }
    
    @Override
    public TreeNode getSingleMessageFieldTree(String sourceEntity) {
        if(StringUtils.isBlank(sourceEntity)){
            return new TreeNode();
        }
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setIncludeEntryEntityAsKeyPrefix(true); // 子节点名称加入分录前缀
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceEntity);
        TreeNode root = FormTreeBuilder.buildDynamicPropertyTree(mainEntityType, option);
        // The root node is marked as opened, so the tree is shown expanded.
        root.setIsOpened(true);
        return root;
    }

    @Override
    public TreeNode getMergeMessageFieldTree(String sourceEntity) {
        // The merge-message tree is always empty, so no fields are offered for merged content.
        return new TreeNode();
    }

    /**
     * 过滤并填充数据
     * @param dynamicObjects
     * @param returnDynamicObjects
     * @param formulaHandler
     * @return
     */
    private List<Object> filterAndFillData(Set<String> selectFldStrings, DynamicObject[] dynamicObjects, DynamicObjectCollection returnDynamicObjects, EWFormulaHandler formulaHandler) {
        List<Object> pkList = new ArrayList<>(dynamicObjects.length);
        // No rows gives an empty list. With no formula, all rows go into returnDynamicObjects and
        // the key list stays empty. Otherwise only the rows the formula accepts are added, and
        // their keys are returned.
        if (dynamicObjects.length == 0) {
            return pkList;
        } else if (StringUtils.isBlank(formulaHandler.getFormula())) {
            returnDynamicObjects.addAll(Arrays.asList(dynamicObjects));
            return pkList;
        } else {
            Map<String, DynamicProperty> fieldProps = new HashMap<>(selectFldStrings.size());
            // Properties are resolved once against the first row's type and then reused for every
            // row, so all rows are taken to share that type.
            IDataEntityType dataEntityType = dynamicObjects[0].getDataEntityType();
            DynamicProperty dynamicProperty;
            for (final String field : selectFldStrings) {
                dynamicProperty = this.getFieldProp(field, dataEntityType);
                fieldProps.put(field, dynamicProperty);
            }

            try {
                for (DynamicObject row : dynamicObjects) {
                    // The formula result is cast to Boolean; a null or non-Boolean result throws,
                    // and that exception is caught below like any evaluation error.
                    if ((Boolean)formulaHandler.getValue(fieldProps, row)) {
                        returnDynamicObjects.add(row);
                        pkList.add(row.getPkValue());
                    }
                }

                return pkList;
            } catch (Exception e) {
                logger.error(e);
                // Any failure is logged and rethrown as a localized business error, so a single
                // bad row aborts the whole load.
                throw new KDBizException(ResManager.loadKDString("表达式执行出错，请检查表达式。", "DefaultEarlyWarnBillDataSource_0", "sihc-soefam-formplugin", new Object[0]));
            }
        }
    }

    private DynamicProperty getFieldProp(String field, IDataEntityType dataEntityType) {
        // A blank name maps to null, and that null is stored in fieldProps for the field.
        if (StringUtils.isBlank(field)) {
            return null;
        } else {
            String[] keys = StringUtil.split(field, ".");
            IDataEntityProperty prop;
            // A name without a dot is looked up directly on the entity type.
            if (keys.length == 1) {
                prop = dataEntityType.getProperties().get(field);
                return (DynamicProperty) prop;
            } else {
                IDataEntityType propertyType = dataEntityType;
                IDataEntityProperty property = null;

                // Walks dotted paths through base data: for "org.name", "org" must be a
                // BasedataProp, whose complex type then supplies "name"; any other kind of
                // property at an intermediate step yields null.
                for(int i = 0; i < keys.length; ++i) {
                    property = propertyType.getProperties().get(keys[i]);
                    // The last key's property is returned as found, and a missing key gives null.
                    if (i == keys.length - 1) {
                        break;
                    }

                    if (property instanceof BasedataProp) {
                        propertyType = ((BasedataProp)property).getComplexType();
                    } else {
                        property = null;
                        break;
                    }
                }

                return (DynamicProperty) property;
            }
        }
    }

    /**
     * 获取需要查询的属性key集合
     * @param mainEntityType
     * @param context
     * @param filters
     * @param isOnlyEntry 是否仅查询分录字段
     * @return
     */
    private Set<String> getSearchFields(MainEntityType mainEntityType, EarlyWarnContext context, QFilter[] filters, boolean isOnlyEntry) {
        Set<String> fields = new HashSet<>();

        // The primary key is always added, so the set is never empty.
        fields.add(mainEntityType.getPrimaryKey().getName());
        // Only each filter's own property is read here.
        if (null != filters) {
            for (QFilter filter : filters) {
                if (StringUtils.isNotBlank(filter.getProperty())) {
                    this.fetchField(mainEntityType, filter.getProperty(), fields, isOnlyEntry);
                }
            }
        }

        // If there is no message config, only the key and filter fields are returned.
        WarnMessageConfig messageConfig = context.getWarnSchedule().getMessageConfig();
        if (null != messageConfig) {
            this.fetchFields(mainEntityType, messageConfig.getSingleContent(), fields, isOnlyEntry);
            // Merged sending reads the structured content (head, end and table columns) when it
            // exists, and the plain merge template otherwise.
            if (messageConfig.isMergeSendMessage()) {
                MessageContent messageContent = messageConfig.getMergeMessageContent();
                if (null != messageContent) {
                    this.fetchFields(mainEntityType, messageContent.getMessageHead(), fields, isOnlyEntry);
                    this.fetchFields(mainEntityType, messageContent.getMessageEnd(), fields, isOnlyEntry);
                    List<MessageTableColumn> tableColumns = messageContent.getTableColumns();
                    if (CollectionUtils.isNotEmpty(tableColumns)) {
                        tableColumns.forEach((col) -> {
                            if (StringUtils.isNotBlank(col.getField())) {
                                this.fetchField(mainEntityType, col.getField(), fields, isOnlyEntry);
                            }
                        });
                    }
                } else {
                    this.fetchFields(mainEntityType, messageConfig.getMergeContent(), fields, isOnlyEntry);
                }
            }

            // Only receivers of type RelationPerson that have a non-blank field add that field to
            // the set.
            List<WarnMessageReceiverType> receiverTypes = messageConfig.getReceiverTypes();
            for (WarnMessageReceiverType type : receiverTypes) {
                for (WarnMessageReceiver receiver : type.getReceivers()) {
                    if (StringUtils.isNotBlank(receiver.getField())) {
                        WarnMessageReceiverTypeEnum receiverType = receiver.getReceiverTypeObj();
                        if (WarnMessageReceiverTypeEnum.RelationPerson == receiverType) {
                            this.fetchField(mainEntityType, receiver.getField(), fields, isOnlyEntry);
                        }
                    }
                }
            }

            // The grouping field is added so that grouped messages can read it from the loaded
            // data.
            if (StringUtils.isNotBlank(messageConfig.getGroupField())) {
                this.fetchField(mainEntityType, messageConfig.getGroupField(), fields, isOnlyEntry);
            }
        }
        return fields;
    }

    private void fetchField(MainEntityType mainEntityType, String macroName, Set<String> fields, boolean isOnlyEntry) {
        if (!StringUtils.isBlank(macroName)) {
            String[] arr = StringUtil.split(macroName, ".");
            // Only the first segment is checked against the main entity, e.g. "entry.qty" is
            // accepted whenever "entry" exists.
            if (null != arr && arr.length != 0) {
                IDataEntityProperty property = mainEntityType.findProperty(arr[0]);
                if (null != property) {
                    // In full mode the whole path is added; when its root is a collection, the
                    // collection's key path is added as well, e.g. "entry.qty" also adds
                    // "entry.id" when the entry key is named id.
                    if (!isOnlyEntry) {
                        fields.add(macroName);
                        if (property instanceof DynamicCollectionProperty) {
                            DynamicObjectType type = ((DynamicCollectionProperty)property).getDynamicCollectionItemPropertyType();
                            if (null != type) {
                                String id = type.getPrimaryKey().getName();
                                fields.add(StringUtils.join(new Object[]{arr[0], id}, "."));
                            }
                        }
                    } else {
                        // In entry-only mode, sub-entries add nothing, entries add only their key
                        // path, and the path itself is never added.
                        if (property instanceof SubEntryProp) {
                            return;
                        }

                        if (property instanceof EntryProp) {
                            DynamicObjectType type = ((DynamicCollectionProperty)property).getDynamicCollectionItemPropertyType();
                            if (null != type) {
                                String id = type.getPrimaryKey().getName();
                                fields.add(StringUtils.join(new Object[]{arr[0], id}, "."));
                            }
                        }
                    }

                }
            }
        }
    }

    private void fetchFields(MainEntityType mainEntityType, String template, Set<String> fields, boolean isOnlyEntry) {
        if (null != mainEntityType && !StringUtils.isBlank(template)) {
            StringTemplateParser parser = new StringTemplateParser();
            // The parser calls back once for each macro in the template; the callback only records
            // fields and returns an empty replacement, and the parse result is ignored.
            parser.parse(template, (macroName) -> {
                this.fetchField(mainEntityType, macroName, fields, isOnlyEntry);
                return "";
            });
        }
    }

    /**
     * 增加表达式中相应的字段
     * @param vars
     * @param selectFldStrings
     * @return
     */
    private Set<String> addFormulaSourceFields(List<IVariableMode> vars, Set<String> selectFldStrings) {
        Set<String> formulaFields = new HashSet<>();
        for (IVariableMode variable : vars) {
            // Variables of other kinds are skipped; each source field's full name goes both into
            // the caller's select set, which is mutated, and into the returned set.
            if (variable instanceof SourceFieldVariable) {
                SourceFieldVariable srcField = (SourceFieldVariable)variable;
                String fldString = srcField.getFullPropName();
                selectFldStrings.add(fldString);
                formulaFields.add(fldString);
            }
        }

        return formulaFields;
    }
}
