/*
 * Fills the "entryentity" grid with the certificate records that the query service returns for the
 * certId in the form's custom "map" parameter. The grid is rebuilt on bind and again each time
 * "checkboxfield" changes; when the box is ticked, only records whose effectivestatus is "1" are
 * kept. After a successful "donothing_edit" operation, the plugin checks that the current fid
 * still exists, caches it in the "cache_soefam_editinfo" app cache, and asks the client to show
 * the slide form that afterBindData registered. The permission pre-check "sihc_precheck" is
 * redirected to an edit check on "soefam_certificate" for that certId.
 */
package kd.sihc.soefam.formplugin.web.certificate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.sihc.soebs.business.form.SoeAbstractFormPlugin;
import kd.sihc.soebs.business.form.events.BeforeCheckAuthorEventArgs;
import kd.sihc.soebs.business.form.events.PreAfterDoOperationEventArgs;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.certificate.CertificateConstants;

public class CertificateDetPlugin extends SoeAbstractFormPlugin implements CertificateConstants {
    /**
     * Resolved once when the class loads and shared by every instance of this plugin.
     */
    private static final CertificateQueryService CERTIFICATE_QUERY_SERVICE =
            ServiceFactory.getService(CertificateQueryService.class);

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        //hstc 应用下隐藏编辑相关控件
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String appId = formShowParameter.getAppId();
        if ("hstc".equals(appId)) {
            // 隐藏编辑按钮
            this.getView().setVisible(Boolean.FALSE, "edit");
            // 隐藏勾选框
            this.getView().setVisible(Boolean.FALSE, "checkboxfield");
        }

        //数据填充
        DynamicObject[] dynamicObjects = queryPermission();
        List<DynamicObject> dynamicObjectList = Arrays.asList(dynamicObjects);
        // initEntity clears the grid before refilling it, so each bind replaces the rows instead
        // of appending to them.
        initEntity(dynamicObjectList);
    }

    /**
     * 数据填充方法
     */
    private void initEntity(List<DynamicObject> dynamicObjects) {
        // Runs before the emptiness check, so an empty record list leaves the grid with no rows.
        this.getView().getModel().deleteEntryData("entryentity");
        if (!ObjectUtils.isEmpty(dynamicObjects)) {
            // Creates all rows in one batch, then fills them by index num, so row i receives
            // record i in list order.
            this.getView().getModel().batchCreateNewEntryRow("entryentity", dynamicObjects.size());
            int num = 0;
            for (DynamicObject dynamicObject : dynamicObjects) {
                long fid = dynamicObject.getLong("id");
                this.getView().getModel().setValue("fid", fid, num);
                this.getView().getModel().setValue("certnumber", dynamicObject.getString("certnumber"), num);
                this.getView().getModel().setValue("signorg", dynamicObject.getString("signorg"), num);
                this.getView().getModel().setValue("signdate", dynamicObject.getDate("signdate"), num);
                this.getView().getModel().setValue("pervaldate", dynamicObject.getDate("pervaldate"), num);
                this.getView().getModel().setValue("remarks", dynamicObject.getString("remarks"), num);
                this.getView().getModel().setValue("effectivestatus", dynamicObject.getString("effectivestatus"), num);
                // Stores the id of the certificate's concerttype reference, or null when that
                // reference is empty.
                this.getView().getModel().setValue("concerttype", dynamicObject.getDynamicObject("certificate").getDynamicObject("concerttype") == null ? null :
                        dynamicObject.getDynamicObject("certificate").getDynamicObject("concerttype").get("id"), num);
                num++;
            }
        }

    }

    /**
     * 获取数据方法
     */
    private DynamicObject[] queryPermission() {
        // Needs the "map" custom parameter holding a "certId" entry; the id is passed to the query
        // as is.
        Map<String, Long> map = this.getView().
                getFormShowParameter().getCustomParam("map");
        Long certId = map.get("certId");
        // The query runs again on every call, so a checkbox toggle shows the stored data as it is
        // at that moment.
        return CERTIFICATE_QUERY_SERVICE.queryAllCertInfoByCertificateIds(certId);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //点击编辑跳转
        this.addClickListeners("edit");

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        IFormView view = this.getView();
        // 保存证件信息
        if ("savecertinfo".equals(actionId)) {
            // Refreshes only when the child form returned data; closing it without returning
            // anything leaves the view as it is.
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                view.invokeOperation("refresh");
            }
        }
    }

    @Override
    public void afterBindData(final EventObject event) {
        super.afterBindData(event);
        // Registers "soefam_certificateser" as the slide form at bind time so that
        // showSlidePreviewForm can open it after an edit.
        setSlidePreviewForm(this.getView());
    }


    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        final OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Acts only when the operation succeeded and its key is "donothing_edit", the key that
        // preAfterDoOperation sets.
        if (operationResult != null && operationResult.isSuccess()
                && "donothing_edit".equals(operateKey)) {
            //校验数据是否存在
            Long fid = (Long) this.getView().getModel().getValue("fid");
            // Re-reads the record before opening the slide form; if it has been deleted since the
            // grid was built, the user gets an error and nothing is cached or shown.
            DynamicObject dynamicObject = CERTIFICATE_QUERY_SERVICE.queryCertInfoByFid(fid);
            if (ObjectUtils.isEmpty(dynamicObject)) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CertificateDetPlugin_0", "sihc-soefam-formplugin", new Object[0]));
                return;
            }
            String pageId = this.getView().getPageId();
            // 将证件信息ID按页面ID添加至缓存，侧滑表单按其父页面ID读取
            IAppCache iAppCache = AppCache.get("cache_soefam_editinfo");
            // The key is the page id with "fid" appended; for example, page id "p1" gives the key
            // "p1fid".
            iAppCache.put(pageId + "fid", fid);
            showSlidePreviewForm(this.getView());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();

        //获取控值变更前和变更后的值
        ChangeData changeData = args.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        //勾选复选框时
        if (StringUtils.equals("checkboxfield", name)) {
            // Unticking gives false, so the full unfiltered list is shown again.
            Boolean checked = (Boolean) newValue;
            //数据填充
            DynamicObject[] dynamicObjects = queryPermission();
            List<DynamicObject> dynamicObjectList = Arrays.asList(dynamicObjects);
            //勾选后仅显示“有效状态”为“有效”的证件信息
            if (checked) {
                // Null records are dropped only in the ticked branch; effectivestatus must equal
                // the string "1" for a record to stay.
                dynamicObjectList = dynamicObjectList.stream().filter(dynamicObject -> dynamicObject != null && "1".equals(dynamicObject.get("effectivestatus"))).collect(Collectors.toList());
            }
            // Both branches rebuild the grid through the same method, so ticking and unticking
            // always replace all rows.
            initEntity(dynamicObjectList);
        }

    }

    @Override
    public void beforeCheckAuthor(BeforeCheckAuthorEventArgs eventArgs) {
        super.beforeCheckAuthor(eventArgs);
        //预检权限使用编辑权限
        if ("sihc_precheck".equals(eventArgs.getOption().getOperateKey())) {
            // Re-points the pre-check at the edit permission of the "soefam_certificate" entity.
            eventArgs.setOperationKey("edit");
            eventArgs.setEntityNumber("soefam_certificate");
            Map<String, Object> map = getView().getFormShowParameter().getCustomParam("map");
            Long certId = (Long) map.get("certId");

            List<Long> certificateIdList = new ArrayList<>(1);

            // A missing certId yields an empty id array, not an array holding null.
            if (certId != null) {
                certificateIdList.add(certId);
            }
            eventArgs.setIds(certificateIdList.toArray());
        }
    }

    @Override
    public void preAfterDoOperation(PreAfterDoOperationEventArgs preAfterDoOperationEventArgs) {
        super.preAfterDoOperation(preAfterDoOperationEventArgs);
        // Sets the key without looking at the incoming operation, so every call of this hook gets
        // "donothing_edit", the key that afterDoOperation tests for.
        preAfterDoOperationEventArgs.setOperationKey("donothing_edit");
    }

    /* 设置预览子单据 */
    public static void setSlidePreviewForm(final IFormView iFormView) {
        final IClientViewProxy proxy = iFormView.getService(IClientViewProxy.class);
        // The client action receives a dock position of "top", the slide form id and an offset of
        // 0.
        final Map<String, Object> map = new HashMap<String, Object>(3);
        map.put("dc", "top");// 位置

        map.put("formId", "soefam_certificateser");

        map.put("offset", 0);
        proxy.addAction("setSlideBillFormId", map);
    }

    /* 展开预览子单据 */
    public static void showSlidePreviewForm(final IFormView iFormView) {
        final IClientViewProxy proxy = iFormView.getService(IClientViewProxy.class);
        final Map<String, Object> map = new HashMap<String, Object>(2);
        map.put("formId", "soefam_certificateser");
        // "show" is sent as the string "false", not as a boolean.
        map.put("show", "false");
        proxy.addAction("showSlideBill", map);
    }

}
