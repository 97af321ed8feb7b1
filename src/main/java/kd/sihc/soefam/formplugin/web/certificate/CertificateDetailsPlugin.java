/*
 * Builds a certificate details page. preOpenForm sets the page caption from the name of the filed
 * person. beforeBindData embeds four child forms into container controls and hands each one ids
 * from the bound data entity in a custom "map" parameter, sending an id of 0 as null. The storage
 * place and on-file number fields start read-only, and their values are copied into the page
 * cache. A successful "donothing_stoedit" unlocks both fields for editing. "cancel" restores the
 * cached values, while a successful "savedonothing" refreshes the cache and saves the entity
 * through the domain service. Under the "hstc" app the edit button is hidden.
 */
package kd.sihc.soefam.formplugin.web.certificate;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.AnimationType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.domain.certificate.CertificateDomainService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.certificate.CertificateConstants;

public class CertificateDetailsPlugin extends AbstractFormPlugin implements CertificateConstants {
    /**
     * Both services and the logger are static, so one instance of each is shared by all plugin
     * instances.
     */
    private static final CertificateDomainService CERTIFICATE_DOMAIN_SERVICE = ServiceFactory.getService(CertificateDomainService.class);
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("soefam_certificate");
    private static final Log LOG = LogFactory.getLog(CertificateDetailsPlugin.class);

    @Override
    public void preOpenForm(final PreOpenFormEventArgs args) {
        super.preOpenForm(args);

        //取出单据界面设置的主键(ID)values
        final BaseShowParameter baseShowParameter = (BaseShowParameter) args.getFormShowParameter();
        // pkId must be non-null, and its text must parse as a long; otherwise Long.valueOf throws
        // before the caption is set.
        final Object pkId = baseShowParameter.getPkId();
        LOG.info("CertificateDetailsPlugin.preOpenForm.pkId:{}", pkId);
        //根据主键查询证照档案人员信息
        final DynamicObject dynamicObject = SERVICE_HELPER.queryOne("filperson", Long.valueOf(pkId.toString()));

        // The loaded template holds a {0} placeholder; if no record is found, the caption is the
        // template exactly as loaded.
        String titleName = ResManager.loadKDString("证照详情-{0}", "CertificateDetailsPlugin_0", "sihc-soefam-formplugin", new Object[0]);
        if (dynamicObject != null) {
            final String name = dynamicObject.getString("filperson.person.name");
            // MessageFormat puts the person name in place of {0}; single quotes in the template
            // are treated as escape characters by MessageFormat.
            titleName = MessageFormat.format(titleName, name);
        }
        args.getFormShowParameter().setCaption(titleName);
    }

    @Override
    public void beforeBindData(final EventObject eventObject) {
        super.beforeBindData(eventObject);

        //hstc 应用下隐藏编辑按钮
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final String appId = formShowParameter.getAppId();
        if ("hstc".equals(appId)) {
            // 隐藏编辑按钮
            this.getView().setVisible(Boolean.FALSE, "edit");
        }
        // 隐藏保存存放地信息与取消按钮
        this.getView().setVisible(Boolean.FALSE, "savestoplace", "cancel");

        // 初始化页面
        //初始化基本信息表单
        this.initHead();
        //初始化证件详情表单
        this.initCertificate();
        //初始化境外信息
        this.initForeignRecords();
        //初始化制证记录表
        this.initRegRecords();

        // 设置存放地信息不可编辑
        this.getView().setEnable(false, "storageplace");
        // 缓存存放地信息
        final Object storagePlace = this.getView().getModel().getValue("storageplace");
        // The page cache holds strings, so a null value is stored as "", which is also what cancel
        // later restores.
        this.getView().getPageCache().put("storagePlaceCache", storagePlace == null ? "" : storagePlace.toString());
        // 设置档案编号不可编辑
        this.getView().setEnable(false, "onfilenum");
        // 缓存档案编号信息
        final Object onFileNum = this.getView().getModel().getValue("onfilenum");
        this.getView().getPageCache().put("onFileNumCache", onFileNum == null ? "" : onFileNum.toString());
    }

    private void initRegRecords() {
        //获取子页面表单
        final FormShowParameter headForm = new FormShowParameter();
        headForm.setFormId("soefam_certregrecord");
        headForm.getOpenStyle().setShowType(ShowType.InContainer);
        headForm.getOpenStyle().setTargetKey("certregrecord");
        //子页面添加id
        final DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        // An id of 0 is sent to the child as null, so the child gets no id instead of 0.
        final Long certId = dataEntity.getLong("id");
        //传参向子页面数据
        final Map<String, Object> map = new HashMap<String, Object>(8);
        map.put("certId", (certId == 0L) ? null : certId);
        headForm.setCustomParam("map", map);
        this.getView().showForm(headForm);
    }

    private void initHead() {
        //获取子页面表单
        final FormShowParameter headForm = new FormShowParameter();
        headForm.setFormId("soefam_certificatedethead");
        headForm.getOpenStyle().setShowType(ShowType.InContainer);
        headForm.getOpenStyle().setTargetKey("certhead");

        //子页面添加id
        final DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        // This is the only child that also receives the concert type id, and its map is typed for
        // Long values.
        final Long concertTypeId = dataEntity.getLong("concerttype.id");
        final Long personId = dataEntity.getLong("filperson.person.id");
        final Long certId = dataEntity.getLong("id");

        //传参向子页面数据
        final Map<String, Long> map = new HashMap<String, Long>(8);
        map.put("personId", (personId == 0L) ? null : personId);
        map.put("certId", (certId == 0L) ? null : certId);
        map.put("concertTypeId", (concertTypeId == 0L) ? null : concertTypeId);
        headForm.setCustomParam("map", map);
        this.getView().showForm(headForm);
    }

    private void initCertificate() {
        //获取子页面表单
        final FormShowParameter headForm = new FormShowParameter();
        headForm.setFormId("soefam_certificatedet");
        headForm.getOpenStyle().setShowType(ShowType.InContainer);
        headForm.getOpenStyle().setTargetKey("certinfoflex");

        //子页面添加id
        final DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        final Long certId = dataEntity.getLong("id");
        //传参向子页面数据
        final Map<String, Object> map = new HashMap<String, Object>(8);
        map.put("certId", (certId == 0L) ? null : certId);
        headForm.setCustomParam("map", map);
        this.getView().showForm(headForm);
    }

    private void initForeignRecords() {
        //获取子页面表单
        final FormShowParameter headForm = new FormShowParameter();
        headForm.setFormId("soefam_certificatedetfrec");
        headForm.getOpenStyle().setShowType(ShowType.InContainer);
        headForm.getOpenStyle().setTargetKey("foreignrecords");
        // Only this child opens with its animation turned off.
        headForm.setAnimationType(AnimationType.none);

        final DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        // The person id comes from the "person.id" path here, whereas initHead reads
        // "filperson.person.id".
        final Long personId = dataEntity.getLong("person.id");
        final Long certId = dataEntity.getLong("id");

        //传参向子页面数据
        final Map<String, Object> map = new HashMap<String, Object>(8);
        map.put("personId", (personId == 0L) ? null : personId);
        map.put("certId", (certId == 0L) ? null : certId);
        headForm.setCustomParam("map", map);
        this.getView().showForm(headForm);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //保存存放地信息
        this.addClickListeners("savestoplace");
        //点击编辑跳转
        this.addClickListeners("edit");
        //点击取消按钮操作
        this.addClickListeners("cancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Among the registered keys, this method acts only on "cancel".
        final String controlKey = ((Control) evt.getSource()).getKey();
        // 点击取消按钮操作
        if ("cancel".equals(controlKey)) {
            //点击取消后还原存放地及档案编号
            this.getView().setEnable(false, "storageplace");
            // Undoes the state changes that a successful "donothing_stoedit" made in
            // afterDoOperation.
            this.getView().setEnable(false, "onfilenum");
            // 隐藏保存存放地信息与取消按钮
            this.getView().setVisible(false, "savestoplace", "cancel");
            // 显示编辑按钮
            this.getView().setVisible(true, "edit");
            // 还原存放地信息
            final String storagePlaceCache = this.getView().getPageCache().get("storagePlaceCache");
            // Restores the cached strings, so a field that was null before editing comes back as
            // "".
            this.getView().getModel().setValue("storageplace", storagePlaceCache);
            // 还原档案编号信息
            final String onFileNumCache = this.getView().getPageCache().get("onFileNumCache");
            this.getView().getModel().setValue("onfilenum", onFileNumCache);
            // Clears the model's changed flag after the restore, so the reverted fields are not
            // reported as unsaved changes.
            this.getView().getModel().setDataChanged(false);
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String operateKey = args.getOperateKey();
        final OperationResult operationResult = args.getOperationResult();
        //点击编辑按钮操作
        if ("donothing_stoedit".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
            this.getView().setEnable(true, "storageplace");
            this.getView().setEnable(true, "onfilenum");
            // 显示保存存放地信息与取消按钮
            this.getView().setVisible(true, "savestoplace", "cancel");
            // 隐藏编辑按钮
            this.getView().setVisible(false, "edit");
        }
        //保存存放地信息操作
        else if ("savedonothing".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
            final Object storagePlace = this.getView().getModel().getValue("storageplace");
            final Object onFileNum = this.getView().getModel().getValue("onfilenum");
            // The cache is refreshed before saving, so a later cancel restores the values that
            // were just saved.
            this.getView().getPageCache().put("storagePlaceCache", storagePlace == null ? "" : storagePlace.toString());
            this.getView().getPageCache().put("onFileNumCache", onFileNum == null ? "" : onFileNum.toString());
            DynamicObject dataEntity = this.getView().getModel().getDataEntity();
            // storageplace is copied onto the entity explicitly, while onfilenum is saved with
            // whatever value the data entity already holds.
            dataEntity.set("storageplace", storagePlace);
            //保存证件信息
            CERTIFICATE_DOMAIN_SERVICE.saveCertificate(new DynamicObject[]{dataEntity});

            //设置存放地及其编号不可编辑
            this.getView().setEnable(false, "storageplace");
            // Locks the fields and swaps the buttons back to view mode, matching the state set by
            // cancel.
            this.getView().setEnable(false, "onfilenum");
            // 隐藏保存存放地信息与取消按钮
            this.getView().setVisible(false, "savestoplace", "cancel");
            // 显示编辑按钮
            this.getView().setVisible(true, "edit");
        }
    }
}
