package kd.sihc.soefam.business.formservice;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sihc.soefam.business.application.service.filingsperson.FilPersonApplicationService;
import kd.sihc.soefam.business.domain.license.LicenseService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.filingsperson.FilPersonListConstants;

/**
 * Form logic of the filing person lists and boxes.
 */
public class FilPersonListFormService {

    /**
     * True, with a tip, when no row of the entry's grid is selected: the rows to act on are missing.
     */
    public boolean checkEntityRow(IFormView view, String entryKey) {
        EntryGrid entryGrid = view.getControl(entryKey);
        if (entryGrid.getSelectRows().length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要删除的行。", "FilPersonListFormService_0", "sihc-soefam-business"));
            return true;
        }
        return false;
    }

    /**
     * 选择员工的列表
     */
    public ListShowParameter getEmployeeShowParam(CloseCallBack closeCallBack) {
        ListShowParameter parameter = lookUp(FilPersonListConstants.EMPLOYEE, closeCallBack);
        parameter.setCaption(ResManager.loadKDString("选择员工", "FilPersonListFormService_3", "sihc-soefam-business"));
        return parameter;
    }

    /**
     * 选择备案人员的列表（待退出名单新增）：只列出备案人员
     */
    public ListShowParameter getListShowParameter(CloseCallBack closeCallBack) {
        ListShowParameter parameter = lookUp(FilPersonListConstants.FILPERMANAGE, closeCallBack);
        parameter.getListFilterParameter().getQFilters()
            .add(new QFilter("listtype", "=", FilPersonListConstants.LIST_TYPE_FILED));
        parameter.setCaption(ResManager.loadKDString("备案人员", "FilPersonListFormService_2", "sihc-soefam-business"));
        return parameter;
    }

    /**
     * 选择备案人员的列表（变更备案人员类型新增行），按给定条件过滤
     */
    public ListShowParameter getModPerTypeListShowParameter(CloseCallBack closeCallBack, QFilter filter) {
        ListShowParameter parameter = lookUp(FilPersonListConstants.FILPERMANAGE, closeCallBack);
        parameter.getListFilterParameter().getQFilters().add(filter);
        return parameter;
    }

    /**
     * 打开弹窗，带上所选备案人员的id与来源列表
     */
    public FormShowParameter getFormShowParameter(String formId, CloseCallBack closeCallBack, List<Long> ids,
        String entityId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("id", ids);
        parameter.setCustomParam("entityId", entityId);
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }

    /**
     * 打开人员信息弹窗，带上所选员工的id与来源列表
     */
    public FormShowParameter getModPersonFormShowParameter(String formId, CloseCallBack closeCallBack,
        List<Long> employeeIds, String entityId) {
        return getFormShowParameter(formId, closeCallBack, employeeIds, entityId);
    }

    /**
     * 员工加入待进入名单
     */
    public void addEmpPerOperate(IFormView view, List<Long> employeeIds, Map<Long, Map<Long, Long>> empIdAndTypeId) {
        ServiceFactory.getService(FilPersonApplicationService.class).addEnterPersons(employeeIds, empIdAndTypeId);
    }

    /**
     * 备案人员加入待退出名单
     */
    public void addFilingPerOperate(IFormView view, List<Long> filPerIds) {
        ServiceFactory.getService(FilPersonApplicationService.class).changeListType(filPerIds, FilPersonListConstants.LIST_TYPE_EXIT);
    }

    /**
     * 审核生效前的许可校验：许可不足时提示并返回false
     */
    public boolean checkEffectLicense(IFormView view) {
        return !ServiceFactory.getService(LicenseService.class).isOverLicenseNum(view, FilPersonListConstants.FILPERLIST);
    }

    private static ListShowParameter lookUp(String billFormId, CloseCallBack closeCallBack) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setLookUp(true);
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }

    /**
     * The orgs the current user may see, or null where the permission service gives no answer.
     */
    public List<Long> getUserOrgFilter() {
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        return result == null ? null : result.getHasPermOrgs();
    }
}
