package kd.sihc.soefam.business.formservice;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;

/**
 * The public business abroad application form (apply form type "C"): its title, its visitors taken from the
 * employees' jobs, and the layout of its handling cards.
 */
public class OnBusAbroadFormService {

    /**
     * The employees' jobs that visitors are chosen from.
     */
    public static final String DEP_EMP = "hrpi_depemp";

    /**
     * The layout that embeds the handling cards of an application.
     */
    public static final String HAND_INS_LAYOUT = "soefam_onbushandinslayout";

    /**
     * These are the domestic visitor rows, each holding a job in visdepemp.
     */
    private static final String IN_ENTRY = "vispersonentity";

    /**
     * These are the overseas visitor rows.
     */
    private static final String OUT_ENTRY = "outentryentity";

    /**
     * The panel of the visitors, shown when the bill has any.
     */
    private static final String ACC_PER_FLEX = "accperflex";

    /**
     * An existing bill is titled with its group name.
     */
    public void setBillTitle(BillShowParameter showParameter, Long pkId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId, FaApplyQueryService.FA_APPLICATION);
        // A new bill loads nothing and keeps its default caption. The %s takes the group name.
        if (bill != null) {
            showParameter.setCaption(ResManager.loadKDString("因公出国（境）任务申请-%s", "OnBusAbroadFormService_0",
                    "sihc-soefam-business", bill.getString("groupname")));
        }
    }

    /**
     * The visitors' panel shows while the bill has a domestic or an overseas visitor row.
     */
    public void setAccPerFlexVis(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity(true);
        // A row in either entry is enough to show the panel.
        boolean hasVisitor = !bill.getDynamicObjectCollection(IN_ENTRY).isEmpty() || !bill.getDynamicObjectCollection(OUT_ENTRY).isEmpty();
        view.setVisible(hasVisitor, ACC_PER_FLEX);
    }

    /**
     * The employees' jobs to choose visitors from, leaving out those already on the bill; the choice calls back.
     */
    public ListShowParameter getEmployeeShowParam(DynamicObject dataEntity, CloseCallBack closeCallBack) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(DEP_EMP);
        showParameter.setLookUp(true);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("选择人员", "OnBusAbroadFormService_1", "sihc-soefam-business"));
        // Only domestic rows hold a job, so only their jobs are left out of the list.
        List<Long> chosen = dataEntity.getDynamicObjectCollection(IN_ENTRY).stream()
                .map(row -> row.getLong("visdepemp.id")).collect(Collectors.toList());
        // With no rows chosen, no filter is added, which avoids a "not in" on an empty list.
        if (!chosen.isEmpty()) {
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", chosen));
        }
        showParameter.setCloseCallBack(closeCallBack);
        return showParameter;
    }

    /**
     * One domestic visitor row a job not yet on the bill: the job, its person, company, org and position.
     */
    public void setInSysPersonEntity(List<Long> depEmpIds, IFormView view) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(IN_ENTRY);
        for (Long depEmpId : depEmpIds) {
            DynamicObject depEmp = BusinessDataServiceHelper.loadSingle(depEmpId, DEP_EMP);
            // This skips ids that no longer load and jobs already on a row. Rows added earlier in
            // this loop count too, so a repeated id adds one row.
            if (depEmp == null || rows.stream().anyMatch(row -> row.getLong("visdepemp.id") == depEmpId)) {
                continue;
            }
            DynamicObject row = rows.addNew();
            row.set("visdepemp", depEmp);
            row.set("visperson", depEmp.getDynamicObject("person"));
            row.set("affcompany", depEmp.getDynamicObject("company"));
            row.set("visadminorg", depEmp.getDynamicObject("adminorg"));
            row.set("inposition", depEmp.getDynamicObject("position"));
        }
        // Rows added straight to the collection are marked as a change by hand here.
        view.getModel().setDataChanged(true);
    }

    /**
     * The layout of the application's handling cards, shown in the container of the given key.
     */
    public FormShowParameter buildOnBusLayout(String targetKey, Long id) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(HAND_INS_LAYOUT);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.setCustomParam("id", id);
        return showParameter;
    }
}
