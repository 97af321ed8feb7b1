/*
 * Fills the organisation field of a self-service on-business-abroad application and protects the
 * applicant's own traveller row. initOrg resolves the current person's primary position relation,
 * sets "org" from the matching HR business unit and caches depemp_id in the page cache, keyed by
 * the current user id. It runs after a new bill is created and again after each data bind; only a
 * new bill also passes its return value to the form service to fill the traveller entry. Before a
 * "sysindel" click, the cached depemp_id is compared with the selected rows, so initOrg must have
 * run before that click.
 */
package kd.sihc.soefam.formplugin.web.onbusabroadapply;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sihc.soebs.common.constants.rpc.HRCSRpcConstants;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.business.formservice.OnBusAbroadFormService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.formplugin.web.manageorg.ManageOrgFilterListPlugin;

public class OnBusAbroadSelfPlugin  extends AbstractFormPlugin implements RowClickEventListener {

    private static final Log LOG = LogFactory.getLog(ManageOrgFilterListPlugin.class);

    private static final String HR_SUCCESS = "success";
    private static final String HR_DATA = "data";
    private static final String HR_ADMIN_ORG_ID = "adminorg_id";
    private static final String HR_DEP_EMP_ID = "depemp_id";

    /**
     * The current user id is appended to this prefix, so the value initOrg writes is the one
     * beforeClick reads back for the same user and page.
     */
    private static final String CACHE_CURRENT_USER_DMP_ID = "CACHE_CURRENT_USER_DMP_ID:";

    private static final OnBusAbroadFormService ON_BUS_ABROAD_FORM_SERVICE = ServiceFactory.getService(OnBusAbroadFormService.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Registers the "sysindel" button so that beforeClick can veto deleting rows from the
        // traveller entry.
        this.addClickListeners("sysindel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Only a brand-new bill fills the traveller entry; opening an existing bill skips this,
        // and afterBindData still refreshes org and the cache.
        if (OperationStatus.ADDNEW.equals(status)) {
            Long personId = initOrg();
            // initOrg returns null when the person lookup fails, so nothing is added then; a 0
            // return is still passed on as a single id.
            Optional.ofNullable(personId).ifPresent(id ->
                ON_BUS_ABROAD_FORM_SERVICE.setInSysPersonEntity(Collections.singletonList(id), this.getView())
            );
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs on each bind, so the org field and the cached depemp_id follow the current user on
        // existing bills too.
        initOrg();
    }


    /**
     * Sets the HR business unit of the current person and caches his dep-emp id.
     * Returns the dep-emp id, 0 when no admin org is found, null when the person lookup fails.
     */
    private Long initOrg() {
        Map<String, Object> personModel = HrmpExternalService.getPersonModelId();
        boolean isSuccess = (boolean) personModel.get(HR_SUCCESS);
        if (!isSuccess) {
            return null;
        }
        Map<String, Long> data = (Map<String, Long>) personModel.get(HR_DATA);
        Long personId = data.get("person");
        Map<String, Object> primaryEmpPosOrgRel = HrmpExternalService.getPrimaryEmpposorgrel(personId);
        LOG.info("OnBusAbroadSelfPlugin.initOrg primaryEmpPosOrgRel : {} ; empId : {}", primaryEmpPosOrgRel, primaryEmpPosOrgRel.get(HR_DEP_EMP_ID));

        // With no admin org, no HR business unit can be looked up, so org is left as it is; the
        // cache still gets depemp_id or "", giving beforeClick a value to compare with.
        if (primaryEmpPosOrgRel.get(HR_ADMIN_ORG_ID) == null) {
            this.getPageCache().put(CACHE_CURRENT_USER_DMP_ID + RequestContext.get().getCurrUserId(), primaryEmpPosOrgRel.get(HR_DEP_EMP_ID) == null ? "" : primaryEmpPosOrgRel.get(HR_DEP_EMP_ID).toString());
            return 0L;
        }

        Map<Long,Set<Long>> paramMap = new HashMap<>(16);
        LOG.info("OnBusAbroadSelf.initOrg.personId:{}",personId);
        LOG.info("OnBusAbroadSelf.initOrg.primaryEmpPosOrgRel:{}",primaryEmpPosOrgRel);
        LOG.info("OnBusAbroadSelf.initOrg.primaryEmpPosOrgRel.ORG_ID:{}",primaryEmpPosOrgRel.get(HR_ADMIN_ORG_ID));
        paramMap.put((Long)primaryEmpPosOrgRel.get(HR_ADMIN_ORG_ID), Collections.singleton(HRCSRpcConstants.BIZ_TYPE));
        // Maps the one admin org to the HR business units for the business type given by
        // HRCSRpcConstants.
        List<Map<String, Long>> resultList = HrmpExternalService.getHrBuByBusinessType(paramMap, HRCSRpcConstants.BIZ_OBJ_TYPE);
        // Each result overwrites org, so when several come back the last hrBuId stays; an empty
        // list leaves org unchanged.
        for (Map<String, Long> result : resultList) {
            Long hrBuId = result.get("hrBuId");
            this.getView().getModel().setValue("org", hrBuId);
        }
        Object empId = primaryEmpPosOrgRel.get(HR_DEP_EMP_ID);
        this.getPageCache().put(CACHE_CURRENT_USER_DMP_ID + RequestContext.get().getCurrUserId(), empId == null ? "" : empId.toString());
        // Returns depemp_id, which is null when the relation has none, and not the person id read
        // above.
        return (Long) empId;
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        // Read before the key check; it is null if initOrg never cached a value, for example after
        // a failed person lookup, and then no row matches.
        Object currentDmpId = this.getPageCache().get(CACHE_CURRENT_USER_DMP_ID + RequestContext.get().getCurrUserId());
        if ("sysindel".equals(clickKey)) {
            doSysInDel(evt, currentDmpId);
        }
    }

    private void doSysInDel(BeforeClickEvent evt, Object currentDmpId) {
        EntryGrid entryGrid = this.getControl("vispersonentity");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
        for (int selectRow : selectRows) {
            // Ids are compared as text; a cached "" never equals a Long.toString result, so a user
            // without a depemp_id is not stopped from deleting any row.
            long empId = dataEntitys[selectRow].getLong("visdepemp.id");
            if (Long.toString(empId).equals(currentDmpId)) {
                String userName = dataEntitys[selectRow].getString("visperson.name");
                // One tip is shown per matching selected row, and the cancel applies to the whole
                // click, so none of the selected rows is deleted.
                this.getView().showTipNotification(ResManager.loadKDString("%s是单据创建人，不可删除。", "OnBusAbroadSelfPlugin_0", "sihc-soefam-formplugin", new Object[]{userName}));
                evt.setCancel(true);
            }
        }
    }

}
