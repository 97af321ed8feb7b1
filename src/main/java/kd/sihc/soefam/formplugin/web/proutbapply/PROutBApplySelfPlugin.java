/*
 * Form plugin for the self-service overseas-travel application. Binding and operation checks are
 * delegated to FAApplicationService under the "soefam_proutbapply" form id. Before closing, it
 * clears change flags on the system-filled fields and on two entry grids, so closing without user
 * edits raises no unsaved-change prompt. It then returns the bill number to the code rule if no
 * bill with that number has been saved.
 */
package kd.sihc.soefam.formplugin.web.proutbapply;

import java.util.EventObject;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sihc.soefam.business.formservice.CodeRuleService;
import kd.sihc.soefam.business.formservice.faapplication.FAApplicationService;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * @description soe因私出国境管理-出国（境）申请(自助）表单插件
 */
public class PROutBApplySelfPlugin extends AbstractFormPlugin {

    /**
     * 业务层-出国（境）申请业务实现类
     */
    private static final FaApplyQueryService FA_APPLY_QUERY_SERVICE = ServiceFactory.getService(FaApplyQueryService.class);
    /**
     * Organization, applicant and bill number are filled by the form, not by the user, so their
     * change flags are reset on close.
     */
    public static final String[] UN_CHANGED_PROPS = {"org", "depemp", "billno", "org_id", "depemp_id"};

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        evt.setSkipNoField(true);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        IDataEntityProperty iDataEntityProperty;
        for (String unChangedProp : UN_CHANGED_PROPS) {
            iDataEntityProperty = properties.get(unChangedProp);
            if (!HRObjectUtils.isEmpty(iDataEntityProperty)) {
                dataEntityState.setBizChanged(iDataEntityProperty.getOrdinal(), false);
            }
        }
        // Entry rows are reset separately, because the field loop above only covers header
        // properties.
        FAApplicationService.setEntryNotChanged(dataEntity, "vispersonentity");
        FAApplicationService.setEntryNotChanged(dataEntity, "famaterialentity");
        this.getModel().updateCache();
        DynamicObject faBill = FA_APPLY_QUERY_SERVICE.getFaBillByBillNo((String)this.getModel().getValue("billno"));
        // When no saved bill carries this number, the number reserved for the draft is recycled so
        // the code rule can reuse it.
        if (faBill == null) {
            CodeRuleService.recycleNumber("soefam_proutbapply", (String)this.getModel().getValue("billno"));
        }

    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        FAApplicationService.selfBeforeBindDataHandle(this.getView(), "soefam_proutbapply");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FAApplicationService.prSelfBeforeDoOperationFormHandle(args, this.getView());
    }
}
