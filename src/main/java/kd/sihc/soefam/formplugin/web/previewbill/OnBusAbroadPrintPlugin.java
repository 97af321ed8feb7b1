/*
 * Print plugin for the abroad-trip application that enriches participant rows and feeds two custom
 * data sources. afterLoadData acts only on the "soefam_onbusabroad" and "soefam_onbusabroad_self"
 * data sources. It stores the bill id in applyId, gathers every participant id from
 * "vispersonentity", fetches their "hrpi_percre" certificate records in one call, and then has
 * setPersonEntityInfo fill in the certificate number and gender text and append the out-person
 * rows. loadCustomData later serves "personaudit" and "headperson" from applyId, so it depends on
 * the main data source having loaded first; otherwise applyId is still 0L.
 */
package kd.sihc.soefam.formplugin.web.previewbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.sihc.soefam.business.application.external.PrintTemplateExternalService;
import kd.sihc.soefam.business.application.service.filingsperson.FilPerScopeApplicationService;
import kd.sihc.soefam.business.formservice.print.PrintPageDataService;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 描述:出国(境)打印插件
 */
public class OnBusAbroadPrintPlugin extends AbstractPrintPlugin {
    private static final Log LOG = LogFactory.getLog(OnBusAbroadPrintPlugin.class);
    /**
     * Resolved once when the class loads and shared by every plugin instance.
     */
    private static final PrintPageDataService PRINT_PAGE_DATA_SERVICE = ServiceFactory.getService(PrintPageDataService.class);
    //当前单据id
    private Long applyId = 0L;

    @Override
    public void afterLoadData(AfterLoadDataEvent event) {
        super.afterLoadData(event);
        // Any other data source in the template passes through unchanged.
        String dsName = event.getDataSource().getDsName();
        if (!"soefam_onbusabroad".equals(dsName)
                && !"soefam_onbusabroad_self".equals(dsName)) {
            return;
        }
        List<DataRowSet> dataRowSets = event.getDataRowSets();
        // With no rows there is nothing to enrich, and applyId keeps its previous value.
        if (ObjectUtils.isEmpty(dataRowSets)) {
            return;
        }
        // Ids are collected as strings for getContactInfoMap, but the grouped result is keyed by
        // Long, so later lookups parse each id back to Long.
        List<String> perIdList = new ArrayList<>(16);
        //查询单据id
        Field field = dataRowSets.get(0).getField("id");
        if (StringUtils.isNotEmpty(field.toString())) {
            // applyId is instance state read later by loadCustomData. Only the first row's id is
            // used, and it is overwritten only when that id's text is non-empty.
            applyId = Long.parseLong(field.toString());
        }
        //获取参与人id
        for (DataRowSet dataRows : dataRowSets) {
            CollectionField collectionField = dataRows.getCollectionField("vispersonentity");
            // Participants from every row go into one list, so certificates are fetched with a
            // single call rather than once per person.
            for (DataRowSet colDataRows : collectionField.getValue()) {
                Field firstField = colDataRows.getField("visperson.id");
                perIdList.add(firstField.getValue().toString());
            }
        }
        //获取证件信息
        Map<String, Map<String, Object>> employeeInfo = PrintTemplateExternalService.getContactInfoMap(perIdList);
        //按id分组
        Map<Long, List<Map<String, Object>>> perContact = PrintTemplateExternalService.getTargetResult(employeeInfo, "hrpi_percre");
        //设置参与人和带去人证件信息
        setPersonEntityInfo(dataRowSets, perContact);
    }

    /**
     * For each bill row, loads base info for all its participants in one query to get gender. It
     * then puts "idnoshow" (main certificate number) and "isinhead" (gender name) on each
     * participant row. Finally it adds rows built from "outentryentity", mapping outname,
     * organization and outposition onto the participant column keys so out persons print in the
     * same table.
     */
    private void setPersonEntityInfo(List<DataRowSet> dataRowSets, Map<Long, List<Map<String, Object>>> perContact) {
        for (DataRowSet dataRows : dataRowSets) {
            CollectionField collectionField = dataRows.getCollectionField("vispersonentity");
            List<Long> personIds = collectionField.getValue().stream().map(colData -> Long.parseLong(colData.getField("visperson.id").getValue().toString())).collect(Collectors.toList());
            //获取性别
            DynamicObject[] perInfoDynObj = FilPerScopeApplicationService.listPersonInfoDys(personIds);
            // Keyed by "person.id" so each participant row can find its own base info record.
            Map<Long, DynamicObject> personBaseInfoMap = new HashMap<>(perInfoDynObj.length);
            for (DynamicObject dynObj : perInfoDynObj) {
                personBaseInfoMap.put(dynObj.getLong("person.id"), dynObj);
            }
            //设置主证件号码
            for (DataRowSet colDataRows : collectionField.getValue()) {
                TextField numberField = new TextField();
                TextField genderField = new TextField();
                Field firstField = colDataRows.getField("visperson.id");
                //按照id取出对应的证件列表
                List<Map<String, Object>> perCreList = perContact.get(Long.parseLong(firstField.getValue().toString()));
                // A participant with no certificate records gets empty text in both fields, and
                // its gender is not looked up even if base info exists.
                if (perCreList == null) {
                    numberField.setValue("");
                    genderField.setValue("");
                    colDataRows.put("idnoshow", numberField);
                    colDataRows.put("isinhead", genderField);
                    continue;
                }
                DynamicObject personBaseInfo = personBaseInfoMap.get(Long.parseLong(firstField.getValue().toString()));
                //主证件号码
                Object number = getNumberValue(perCreList);
                //人员性别
                Object gender = personBaseInfo.getDynamicObject("gender") != null ? personBaseInfo.getDynamicObject("gender").getString("name") : null;
                numberField.setValue(number != "" ? number.toString() : "");
                genderField.setValue(gender != null ? gender.toString() : "");
                colDataRows.put("idnoshow", numberField);
                colDataRows.put("isinhead", genderField);
            }
            //获取带去人员信息 组装
            CollectionField outPerEntity = dataRows.getCollectionField("outentryentity");
            // Out-person rows are built in a separate list and added to the participant collection
            // in one step, so they print after all participants.
            List<DataRowSet> outRowSets = new ArrayList<>(outPerEntity.size());
            for (DataRowSet outDataRows : outPerEntity.getValue()) {
                DataRowSet newDataRows = new DataRowSet();
                Field name = outDataRows.getField("outname");
                Field company = outDataRows.getField("organization");
                Field position = outDataRows.getField("outposition");
                newDataRows.put("visperson.name", name);
                newDataRows.put("affcompany.name", company);
                newDataRows.put("inposition.name", position);
                // Out persons get an empty "idnoshow" field, and no "isinhead" field is put on
                // their rows.
                newDataRows.put("idnoshow", new TextField());
                outRowSets.add(newDataRows);
            }
            collectionField.getValue().addAll(outRowSets);
        }
    }

    @Override
    public void loadCustomData(CustomDataLoadEvent event) {
        super.loadCustomData(event);
        //获取当前加载页签名称  备案申请表头自定义数据源
        String dsName = event.getDataSource().getDsName();
        //审批记录自定义数据源
        if ("personaudit".equals(dsName)) {
            // Approval rows come from the page data service for the stored applyId; an empty
            // result adds no row.
            DataRowSet dataRowSet = PRINT_PAGE_DATA_SERVICE.getDataRowSet(applyId);
            if (ObjectUtils.isNotEmpty(dataRowSet)) {
                event.getCustomDataRows().add(dataRowSet);
            }
        }
        //团长姓名：取参与人或带去人中标记为团长的人员
        if ("headperson".equals(dsName)) {
            // The head is the last participant whose isinhead is "1", but any out person with
            // isouthead "1" replaces it because that loop runs second. For example, participants
            // A("1") and B("0") plus out person C("1") give "C". If nobody is marked, a row with
            // an empty "pername" is still added.
            FaApplyQueryService faApplyQueryService = new FaApplyQueryService();
            DynamicObject faBill = faApplyQueryService.getFaBillById(applyId);
            DynamicObjectCollection entryObjs = faBill.getDynamicObjectCollection("vispersonentity");
            DynamicObjectCollection outEntryObjs = faBill.getDynamicObjectCollection("outentryentity");
            String name = "";
            for (DynamicObject col : entryObjs) {
                String isInHead = col.get("isinhead") != null ? col.get("isinhead").toString() : "";
                if (isInHead.equals("1")) {
                    name = col.getDynamicObject("visperson").getString("name");
                }
            }
            for (DynamicObject outCol : outEntryObjs) {
                String isOutHead = outCol.get("isouthead") != null ? outCol.get("isouthead").toString() : "";
                if (isOutHead.equals("1")) {
                    name = outCol.getString("outname");
                }
            }
            DataRowSet dataRowSet = new DataRowSet();
            TextField textField = new TextField();
            textField.setValue(name);
            dataRowSet.put("pername", textField);
            if (ObjectUtils.isNotEmpty(dataRowSet)) {
                event.getCustomDataRows().add(dataRowSet);
            }
        }
    }

    /**
     * 获取参与人的主证件的证件号码
     *
     * @param perCreList 该参与人的所有证件信息
     * @return 主证件号码
     */
    private Object getNumberValue(List<Map<String, Object>> perCreList) {
        // Returns the number of the last certificate marked ismajor, or "" when none is marked.
        // For example, [{ismajor:true, number:"X"}, {ismajor:null}] gives "X".
        Object number = "";
        for (Map<String, Object> perCre : perCreList) {
            // A missing "ismajor" value counts as false.
            Boolean flag = perCre.get("ismajor") != null ? (Boolean) perCre.get("ismajor") : false;
            if (flag) {
                number = perCre.get("number");
            }
        }
        return number;
    }
}
