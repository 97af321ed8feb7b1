/*
 * Plugin for a certificate usage detail report. registerListener hooks the toolbar and the "org"
 * and "manageorg" lookup fields, and one shared beforeF7Select handler tells the two lookups apart
 * by property name. A click on the "baritemap" item is cancelled with a tip unless an enabled
 * template exists for the report form. Form operations get an option that turns paging off.
 * Exported Excel files get the current date in their name.
 */
package kd.sihc.soefam.formplugin.web.foreledger;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.application.service.manageorg.ManageOrgApplicationService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.manageorg.ManageOrgConstants;
import kd.sihc.soefam.common.utils.PermissionUtils;

/**
 * @Description 因私因公出国（境）证照使用情况明细表
 */
public class CertUsageReportFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener  {
 //来源于打印模板工具
    private static final HRBaseServiceHelper PRINT_TEMPLATE_HELPER = new HRBaseServiceHelper("bas_manageprinttpl");
    // 当前日期
    private final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    /**
     * One static service instance is shared by every plugin instance and is used only by the
     * manageorg lookup.
     */
    private static final ManageOrgApplicationService MANAGE_ORG_APPLICATION_SERVICE = ServiceFactory.getService(ManageOrgApplicationService.class);
    @Override
    public void registerListener(EventObject evt){
        super.registerListener(evt);
        // Registering this plugin as the item click listener is what routes toolbar clicks into
        // beforeItemClick.
        Toolbar mbar = this.getView().getControl("toolbarap");
        mbar.addItemClickListener(this);
        BasedataEdit org = getView().getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit manageOrg = getView().getControl("manageorg");
        manageOrg.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Only this item key is gated; every other toolbar item passes through untouched.
        if ("baritemap".equals(evt.getItemKey())) {
            Boolean hasTemplate =this.getDefaultTplInManageTool("soefam_certusagetable");
            // Unboxing is safe here because the helper always returns true or false and never
            // null.
            if (!hasTemplate) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("没有设置打印模板，请在“打印”->“设置”中进行设置。", "CertUsageReportFormPlugin_0", "sihc-soefam-formplugin",
                        new Object[0]));
            }
        }
    }
   //检查打印工具里有没有启用的打印模板
    private Boolean getDefaultTplInManageTool(String formId){
        // The filter matches rows whose billformid equals the given form id and whose enable value
        // is "1". The result is true when at least one such row exists and false on an empty
        // result.
        QFilter qFilter = new QFilter("billformid", "=", formId);
        qFilter.and("enable", "=", "1");
        DynamicObject[] query = PRINT_TEMPLATE_HELPER.query(qFilter.toArray());
        return query.length>0?true:false;
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return super.verifyQuery(queryParam);
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Operations from any other source type are left without the paging option.
        if (!(args.getSource() instanceof DefaultDynamicFormOperate)){
            return;
        }
        DefaultDynamicFormOperate source = (DefaultDynamicFormOperate)args.getSource();
        OperateOption option = source.getOption();
        Map<String,Object> extParam = new HashMap<>(16);
        //关闭分页
        extParam.put("turnoffpaging", true);
        // The map is stored as a JSON string under the "extParam" option variable, with
        // turnoffpaging set to true.
        option.setVariableValue("extParam", SerializationUtils.toJsonString(extParam));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        final String name = beforeF7SelectEvent.getProperty().getName();
        if ("org".equals(name)) {
            // The lookup is narrowed to orgs whose id is among those the user holds permission on
            // for "soefam_filpermanage".
            QFilter permOrgs = PermissionUtils.getUserHasPermOrgs("soefam_filpermanage", "id");
            beforeF7SelectEvent.addCustomQFilter(permOrgs);
        }else if("manageorg".equals(name)){
            final Map<String, Object> customParams = beforeF7SelectEvent.getFormShowParameter().getCustomParams();

            // Custom params carry strings, so the boolean is passed as "true" and the id list as
            // JSON.
            customParams.put("struct_project_is_to_all_areas",true+"");
            final List<Long> ids = Collections.singletonList(ManageOrgConstants.ID_MANAGEORG);
            customParams.put("struct_project_ids", SerializationUtils.toJsonString(ids));

            // The same id list restricts the lookup twice: once as a serialized business filter on
            // adminorg.id, and once as the list filter on id.
            List<Long> manageOrgInfo = MANAGE_ORG_APPLICATION_SERVICE.getManageOrgInfo("2","soefam_certificate");
            final QFilter qFilter = new QFilter("adminorg.id","in",manageOrgInfo);
            customParams.put("bizQFilterKey",qFilter.toSerializedString());
            // This cast assumes the lookup opens a list form.
            final ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id","in",manageOrgInfo));
        }
    }

    @Override
    public void setExcelName(List<String> list) {
        super.setExcelName(list);
        // The pattern yields eight digits, year then month then day, taken from this instance's
        // formatter.
        String format = SIMPLE_DATE_FORMAT.format(new Date());
        // The formatted date replaces %s, so the name ends with an underscore followed by those
        // eight digits.
        list.add(ResManager.loadKDString("因私因公出国（境）证照使用情况明细表_%s", "CertUsagePrintPlugin_1", "sihc-soefam-formplugin",new Object[]{format}));

    }
}
