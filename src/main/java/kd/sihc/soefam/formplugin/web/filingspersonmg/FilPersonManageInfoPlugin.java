/*
 * Hosts the filings person detail page and fills its areas with embedded child forms. The page
 * title is set before the form opens. When data binds, the page releases the view's mutex, shows
 * the header form, and shows the filing-record and foreign-record forms in their tab panels. It
 * loads the certificate card form only if the user holds the soefam_certificate permission;
 * otherwise it hides that panel. Every child form opens InContainer into a target panel and takes
 * ids read from this page's data entity. Tab clicks run the permission checks again and show a
 * notice when one fails.
 */
package kd.sihc.soefam.formplugin.web.filingspersonmg;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soefam.business.domain.filingspersonmg.FilPersonMgDomainService;
import kd.sihc.soefam.common.constants.filingsperson.FilPersonConstants;
import kd.sihc.soefam.common.constants.filingspersonmg.FilPersonManageConstants;
import kd.sihc.soefam.common.utils.PermissionUtils;

public class FilPersonManageInfoPlugin extends AbstractFormPlugin implements FilPersonConstants, FilPersonManageConstants, TabSelectListener {

    private static final FilPersonMgDomainService PERSON_MG_DOMAIN_SERVICE = FilPersonMgDomainService.init();

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // The title is set in preOpenForm, before the page is shown.
        PERSON_MG_DOMAIN_SERVICE.setInfoPageTitle(args);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The mutex tied to this view is released on every bind, before any child form is
        // embedded.
        MutexHelper.release(this.getView());
        initHead();
        initTabContent();
    }

    /**
     * 初始化下方卡片
     */
    private void initTabContent() {
        // The filing-record and foreign-record forms always load; the card form is left to
        // checkPermission.
        initFilingRecord();
        initFilForRec();
        checkPermission();
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Registering on tabap is what lets tabSelected receive tab clicks.
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
    }

    /**
     * 权限校验
     */
    private void checkPermission() {
        // The permission item id is passed to PermissionUtils as given. Without the permission the
        // card panel is hidden and its form is never shown.
        boolean hasPerm = PermissionUtils.checkPermission("soefam_certificate", "47150e89000000ac");
        if (!hasPerm) {
            this.getView().setVisible(Boolean.FALSE, "carpanel");
        } else {
            initCardInfo();
        }
    }

    /**
     * 点击选项卡控件事件
     *
     * @param tabSelectEvent
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // A denied carpanel click shows a notice and hides the panel. A denied foreignpanel click
        // only shows the notice, and the panel stays visible.
        if ("carpanel".equals(tabKey)) {
            boolean hasPerm = PermissionUtils.checkPermission("soefam_certificate", "47150e89000000ac");
            if (!hasPerm) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“证照信息卡片（备案人员）”的“查询”权限，请联系管理员。", "FilPersonManageInfoPlugin_0", "sihc-soefam-formplugin", new Object[0]));
                this.getView().setVisible(Boolean.FALSE, "carpanel");
            }
        } else if ("foreignpanel".equals(tabKey)) {
            boolean hasPerm = PermissionUtils.checkPermission("soefam_filpermanage", "47150e89000000ac");
            if (!hasPerm) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“备案人员管理”的“查询”权限，请联系管理员。", "FilPersonManageInfoPlugin_1", "sihc-soefam-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 初始化证照信息卡片
     */
    private void initCardInfo() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("soefam_certinfodet");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The card form receives the person id wrapped in a one-element list under "id".
        showParameter.setCustomParam("id", Lists.newArrayList(this.getModel().getDataEntity().getLong("person.id")));
        showParameter.getOpenStyle().setTargetKey("carpanel");
        this.getView().showForm(showParameter);
    }

    /**
     * 初始化登记备案
     */
    private void initFilingRecord() {
        FormShowParameter filRecEntriesForm = new FormShowParameter();
        filRecEntriesForm.setFormId("soefam_filrecentries");
        filRecEntriesForm.getOpenStyle().setShowType(ShowType.InContainer);
        filRecEntriesForm.getOpenStyle().setTargetKey("filingsrecordpanel");
        long personId = this.getModel().getDataEntity().getLong("person.id");
        // The filing-record form receives the person id under "person".
        filRecEntriesForm.setCustomParam("person", personId);
        this.getView().showForm(filRecEntriesForm);
    }

    /**
     * 初始化出国（境）记录
     */
    private void initFilForRec() {
        FormShowParameter filRecForm = new FormShowParameter();
        filRecForm.setFormId("soefam_filpermanforrec");
        filRecForm.getOpenStyle().setShowType(ShowType.InContainer);
        filRecForm.getOpenStyle().setTargetKey("foreignrecordpanel");
        long filPersonId = this.getModel().getDataEntity().getLong("id");
        long personId = this.getModel().getDataEntity().getLong("person.id");
        Map<String, Object> paramMap = new HashMap<>(8);
        // Ids of 0 are passed as null, so the child form gets no value instead of a zero key.
        paramMap.put("person", personId == 0 ? null : personId);
        paramMap.put("id", filPersonId == 0 ? null : filPersonId);
        filRecForm.setCustomParams(paramMap);
        this.getView().showForm(filRecForm);
    }

    private void initHead() {
        FormShowParameter headForm = new FormShowParameter();
        headForm.setFormId("soefam_filpermanbashead");
        headForm.getOpenStyle().setShowType(ShowType.InContainer);
        headForm.getOpenStyle().setTargetKey("headinfopanel");
        long employeeId = this.getModel().getDataEntity().getLong("employee.id");
        // The header form receives this page's primary key as "id" and the employee id as
        // "employee".
        headForm.setCustomParam("id", this.getModel().getDataEntity().getPkValue());
        headForm.setCustomParam("employee", employeeId);
        this.getView().showForm(headForm);
    }
}
