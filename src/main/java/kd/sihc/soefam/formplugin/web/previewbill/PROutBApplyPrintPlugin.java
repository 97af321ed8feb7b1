/*
 * Print plugin for the "soefam_proutbapply" and "soefam_proutbapply_self" data sources, where each
 * row is one person identified by "person.id". After the data loads, it stores the first row's
 * bill id in applyId and fetches "hrpi_percre" certificate records for all row persons in one
 * call. It then writes each person's main certificate number into "inputdevicetype" and gender
 * text into "gender.name". loadCustomData serves the "personaudit" approval source from applyId,
 * so it relies on afterLoadData having run for the main source first; otherwise applyId is still
 * 0L.
 */
package kd.sihc.soefam.formplugin.web.previewbill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.sihc.soefam.business.application.external.PrintTemplateExternalService;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.business.formservice.print.PrintPageDataService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class PROutBApplyPrintPlugin extends AbstractPrintPlugin {
    private static final Log LOG = LogFactory.getLog(PROutBApplyPrintPlugin.class);

    /**
     * Resolved once when the class loads and shared by every plugin instance.
     */
    private static final PrintPageDataService PRINT_PAGE_DATA_SERVICE = ServiceFactory.getService(PrintPageDataService.class);
    //当前单据id
    private Long applyId = 0L;

    @Override
    public void afterLoadData(AfterLoadDataEvent event) {
        super.afterLoadData(event);
        String dsName = event.getDataSource().getDsName();
        // Other data sources of the template are left unchanged.
        if (!"soefam_proutbapply".equals(dsName) &&
                !"soefam_proutbapply_self".equals(dsName)) {
            return;
        }
        List<DataRowSet> dataRowSets = event.getDataRowSets();
        if (ObjectUtils.isEmpty(dataRowSets)) {
            return;
        }
        // Capacity matches the row count because each row adds exactly one person id.
        List<String> perIdList = new ArrayList<>(dataRowSets.size());
        //查询单据id
        Field field = dataRowSets.get(0).getField("id");
        if (StringUtils.isNotEmpty(field.toString())) {
            // Only the first row's id becomes applyId, and only when its text is non-empty.
            applyId = Long.parseLong(field.toString());
        }
        //获取人员id
        for (DataRowSet dataRows : dataRowSets) {
            Field firstField = dataRows.getField("person.id");
            perIdList.add(firstField.getValue().toString());
        }
        //获取证件信息
        Map<String, Map<String, Object>> employeeInfo = PrintTemplateExternalService.getContactInfoMap(perIdList);
        //按id分组
        Map<Long, List<Map<String, Object>>> perContact = PrintTemplateExternalService.getTargetResult(employeeInfo, "hrpi_percre");
        //设置人员证件信息
        for (DataRowSet dataRows : dataRowSets) {
            TextField numberField = new TextField();
            TextField genderField = new TextField();
            Field firstField = dataRows.getField("person.id");
            //按照id取出对应的证件列表
            List<Map<String, Object>> perCreList = perContact.get(Long.parseLong(firstField.getValue().toString()));
            // A person with no certificate records gets empty number and gender text, and base
            // info is not fetched for them.
            if (perCreList == null) {
                numberField.setValue("");
                genderField.setValue("");
                dataRows.put("inputdevicetype", numberField);
                dataRows.put("gender.name", genderField);
                continue;
            }
            // Base info is fetched with one call per row, unlike the certificates, which come in a
            // single batch.
            Map<String,Object> personBaseInfo = HrmpExternalService.getPersonBaseInfo(Long.parseLong(firstField.getValue().toString()));
            //主证件号码
            Object number = "";
            // The last certificate marked ismajor supplies the number; a missing flag counts as
            // false, and the number stays "" when none is marked.
            for (Map<String, Object> perCre : perCreList) {
                Boolean flag = perCre.get("ismajor") != null ? (Boolean) perCre.get("ismajor") : false;
                if (flag) {
                    number = perCre.get("number") ;
                }
            }
            //人员性别
            Object gender = personBaseInfo != null ? personBaseInfo.get("gender") : null;
            numberField.setValue(number != ""?number.toString():"");
            genderField.setValue(gender != null ? gender.toString():"");
            // Both fields are put on the row whether or not values were found, replacing whatever
            // the row held under those keys.
            dataRows.put("inputdevicetype", numberField);
            dataRows.put("gender.name", genderField);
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
    }
}
