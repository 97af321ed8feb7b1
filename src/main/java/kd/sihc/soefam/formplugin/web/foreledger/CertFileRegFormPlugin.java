/*
 * Report form plugin that narrows the org and manageorg pickers, and stops the baritemap toolbar
 * action when no enabled print template exists for soefam_certfilereg. It also makes every
 * DefaultDynamicFormOperate operation carry an option that turns off paging. registerListener must
 * run first, because it hooks this plugin into both pickers and the toolbar so that beforeF7Select
 * and beforeItemClick fire at all. The manageorg picker is limited twice, by a serialized business
 * filter in its custom params and by a list filter, both built from the same id list.
 */
package kd.sihc.soefam.formplugin.web.foreledger;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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
import kd.sihc.soefam.common.constants.ledger.ForeignLedgerConstants;
import kd.sihc.soefam.common.constants.manageorg.ManageOrgConstants;
import kd.sihc.soefam.common.utils.PermissionUtils;

public class CertFileRegFormPlugin extends AbstractReportFormPlugin  implements BeforeF7SelectListener,
        ForeignLedgerConstants {
    /**
     * Shared by all instances of the plugin; queries print template records by form id and enable
     * flag.
     */
    private static final HRBaseServiceHelper PRINT_TEMPLATE_HELPER = new HRBaseServiceHelper("bas_manageprinttpl");
    private static final ManageOrgApplicationService MANAGE_ORG_APPLICATION_SERVICE = ServiceFactory.getService(ManageOrgApplicationService.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit manageorg = this.getControl("manageorg");
        manageorg.addBeforeF7SelectListener(this);

        // Without this listener, beforeItemClick would not be called for items on toolbarap.
        Toolbar mbar = this.getView().getControl("toolbarap");
        mbar.addItemClickListener(this);
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        if ("baritemap".equals(evt.getItemKey())) {
            Boolean hasTemplate = getDefaultTplInManageTool("soefam_certfilereg");
            // The helper boxes a plain comparison, so the value is never null and unboxing here
            // cannot throw.
            if (!hasTemplate) {
                // Cancelling stops the toolbar action from going on, and the tip tells the user
                // where to set up a template.
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("没有设置打印模板，请在“基础服务云>公共设置>打印配置>维护打印模板”中进行设置。", "CertFileRegFormPlugin_0", "sihc-soefam-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 获取启用状态下默认模板信息
     *
     * @param formId 单据标识
     * @return 是否存在启用的打印模板
     */
    private Boolean getDefaultTplInManageTool(String formId) {
        QFilter qFilter = new QFilter("billformid", "=", formId);
        qFilter.and("enable", "=", "1");
        DynamicObject[] docs = PRINT_TEMPLATE_HELPER.query(qFilter.toArray());
        // True when at least one enabled row matches, so several enabled templates count the same
        // as one.
        return docs.length > 0;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("org".equals(name)) {
            // Limits the org list to the filter PermissionUtils builds for soefam_filpermanage on
            // the id field.
            QFilter permOrgs = PermissionUtils.getUserHasPermOrgs("soefam_filpermanage", "id");
            beforeF7SelectEvent.addCustomQFilter(permOrgs);
        } else if ("manageorg".equals(name)) {
            Map<String, Object> customParams = beforeF7SelectEvent.getFormShowParameter().getCustomParams();
            // These params ride on the picker's show parameter, so the list page receives them
            // when it opens.
            customParams.put("struct_project_is_to_all_areas", "true");
            List<Long> ids = Collections.singletonList(ManageOrgConstants.ID_MANAGEORG);
            customParams.put("struct_project_ids", SerializationUtils.toJsonString(ids));
            //查询主管权限后的组织
            List<Long> manageOrgInfo = MANAGE_ORG_APPLICATION_SERVICE.getManageOrgInfo("2", "soefam_certificate");
            QFilter qFilter = new QFilter("adminorg.id", "in", manageOrgInfo);
            customParams.put("bizQFilterKey", qFilter.toSerializedString());

            // The cast expects the manageorg picker to open as a list; any other show parameter
            // type would throw ClassCastException.
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", manageOrgInfo));
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Operations from other sources pass through unchanged.
        if (!(args.getSource() instanceof DefaultDynamicFormOperate)) {
            return;
        }

        DefaultDynamicFormOperate source = (DefaultDynamicFormOperate) args.getSource();
        OperateOption option = source.getOption();
        // Serialized as {"turnoffpaging":true} and stored under the extParam variable of the
        // operation's options.
        Map<String, Object> extParam = new HashMap<>(8);
        extParam.put("turnoffpaging", true);
        option.setVariableValue("extParam", JSON.toJSONString(extParam));

    }
}
