/*
 * Backs the self-service edit form of the same application bill. On close, it resets the
 * business-changed flags on the organisation, applicant and bill number, and on every row of the
 * visitor and material entries. It then writes that state back to the cached model. Binding and
 * operation checks are delegated to FAApplicationService, using this bill's form key.
 */
package kd.sihc.soefam.formplugin.web.notgacapply;

import java.util.EventObject;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sihc.soefam.business.formservice.faapplication.FAApplicationService;

/**
 * desc: 不出国（境）申请自助端表单插件
 *
 */
public class NotGACApplySelfPlugin extends AbstractFormPlugin {

    /**
     * Keys whose change flags are cleared on close; keys the entity type lacks are skipped by the
     * isEmpty check.
     */
    public static final String[] UN_CHANGED_PROPS = new String[]{"org", "depemp", "billno", "org_id", "depemp_id"};

    /**
     * 关闭的时候跳过noField,将来自于任职信息的字段值设置为不改变
     *
     * @param evt
     */
    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
         evt.setSkipNoField(true);
        // Passing true returns the entity with its entry rows, which the entry resets below need.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        for (String unChangedProp : UN_CHANGED_PROPS) {
            IDataEntityProperty iDataEntityProperty = properties.get(unChangedProp);
            if (!HRObjectUtils.isEmpty(iDataEntityProperty)){
                dataEntityState.setBizChanged(iDataEntityProperty.getOrdinal(), false);
            }
        }
        // 单独处理附件和出访人员
        FAApplicationService.setEntryNotChanged(dataEntity, "vispersonentity");
        FAApplicationService.setEntryNotChanged(dataEntity, "famaterialentity");
        // Writes the reset change state back to the cached model.
        this.getModel().updateCache();
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // The form key soefam_notgacapply is passed so the shared handler knows which bill it is
        // binding.
        FAApplicationService.selfBeforeBindDataHandle(this.getView(), "soefam_notgacapply");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // All checks before an operation are delegated to the shared handler for this self-service
        // form.
        FAApplicationService.notGacSelfBeforeDoOperationFormHandle(args, this.getView());
    }

}
