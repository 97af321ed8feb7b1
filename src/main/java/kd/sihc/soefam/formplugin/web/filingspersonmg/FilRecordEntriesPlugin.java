/*
 * Fills the entryentity grid with one row per approved filing record of the person whose id
 * arrives in the "person" custom parameter. In beforeBindData, the plugin reads that id and gets
 * managed org ids from ManageOrgApplicationService. It then fetches the matching records from
 * FilPersonMgDomainService. For each record, in array order, it creates a row and copies the
 * record's fields into it through initModelValue.
 */
package kd.sihc.soefam.formplugin.web.filingspersonmg;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soefam.business.application.service.manageorg.ManageOrgApplicationService;
import kd.sihc.soefam.business.domain.filingspersonmg.FilPersonMgDomainService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * 备案记录列表插件
 *
 */
public class FilRecordEntriesPlugin extends AbstractFormPlugin {

    private static final FilPersonMgDomainService PERSON_MG_DOMAIN_SERVICE = FilPersonMgDomainService.init();

    private static final ManageOrgApplicationService MANAGE_ORG_APPLICATION_SERVICE =
            ServiceFactory.getService(ManageOrgApplicationService.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The person param must be present and numeric: null fails at toString and non-numeric
        // text fails at Long.parseLong, both outside the try, so no row is added.
        Object personId = this.getView().getFormShowParameter().getCustomParam("person");
        List<Long> manageOrgInfo =
            MANAGE_ORG_APPLICATION_SERVICE.getManageOrgInfo("2", "soefam_filpermanage");
        DynamicObject[] dynamicObjectArray =
            PERSON_MG_DOMAIN_SERVICE.getApprovedData(Long.parseLong(personId.toString()), manageOrgInfo);
        // Holds the index of the row created last, which the catch deletes; it stays 0 if the
        // first createNewEntryRow throws.
        int newEntryRow = 0;
        try {
            for (DynamicObject dynamicObject : dynamicObjectArray) {
                newEntryRow = this.getView().getModel().createNewEntryRow("entryentity");
                initModelValue(newEntryRow, dynamicObject);
            }
        } catch (Exception ex) {
            // Any exception while creating or filling a row ends the loop and deletes only the row
            // at newEntryRow; rows filled earlier remain. With an empty grid, three records and a
            // failure while filling the third, rows 0 and 1 stay and row 2 is removed.
            this.getView().getModel().deleteEntryRow("entryentity", newEntryRow);
        }
    }

    /**
     * 设置值
     * @param newEntryRow 新增行索引
     * @param dynamicObject 任职动态对象
     */
    private void initModelValue(int newEntryRow, DynamicObject dynamicObject) {
        // 设置值
        this.getModel().setValue("labregdate", dynamicObject.get("regdate"), newEntryRow);
        this.getModel().setValue("labsecregdate", dynamicObject.get("secregdate"), newEntryRow);
        // Dotted paths read names through the empposorgrel reference, so the company, department
        // and position labels show names.
        this.getModel().setValue("labcompany", dynamicObject.get("empposorgrel.company.name"), newEntryRow);
        this.getModel().setValue("labdepartment", dynamicObject.get("empposorgrel.adminorg.name"), newEntryRow);
        this.getModel().setValue("labposition", dynamicObject.get("empposorgrel.position.name"), newEntryRow);
        this.getModel().setValue("labfilingstatus", dynamicObject.get("filingstatus"), newEntryRow);
        this.getModel().setValue("labfilingpertype", dynamicObject.get("recpersontype.name"), newEntryRow);
        // The person type id is stored as a string beside the displayed type name.
        this.getModel().setValue("filingpertypeid", dynamicObject.getString("recpersontype.id"), newEntryRow);
        this.getModel().setValue("labiregscopedate", dynamicObject.get("iregscopedate"), newEntryRow);
        this.getModel().setValue("laboregscopedate", dynamicObject.get("oregscopedate"), newEntryRow);
        this.getModel().setValue("labregexp", dynamicObject.getString("regexp"), newEntryRow);
        this.getModel().setValue("labsecregexp", dynamicObject.get("secregexp"), newEntryRow);
        // These fields get getString values of the record's own company, depemp, position,
        // stdposition and job properties, unlike the name labels above.
        this.getModel().setValue("company", dynamicObject.getString("company"), newEntryRow);
        this.getModel().setValue("depemp", dynamicObject.getString("depemp"), newEntryRow);
        this.getModel().setValue("position", dynamicObject.getString("position"), newEntryRow);
        this.getModel().setValue("stdposition", dynamicObject.getString("stdposition"), newEntryRow);
        this.getModel().setValue("job", dynamicObject.getString("job"), newEntryRow);
    }
}
