/*
 * Shows one certificate's registration history in grid entryentity. The certificate id comes from
 * the map custom parameter, and four kinds of record are queried: not stored, stored, out and
 * replacement. They are merged, sorted newest first by createtime and cut to a limit that starts
 * at 3 and grows by 5 on each click of more; more is hidden once every record fits. Each record
 * type fills the shared columns from its own fields plus a status letter A to D. The viewdata
 * operation opens a modal view form chosen by the row's entity name, and closing it reloads the
 * list at its current size.
 */
package kd.sihc.soefam.formplugin.web.certificate;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.certificate.CertRegRecordConstans;

/**
 * @description: 证照登记记录表单插件
 */
public class CertificateRegRecPlugin extends AbstractFormPlugin implements CertRegRecordConstans {

    private static final Log LOG = LogFactory.getLog(CertificateRegRecPlugin.class);

    public static final CertificateQueryService CERTIFICATE_QUERY_SERVICE = ServiceFactory.getService(CertificateQueryService.class);


    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String appId = formShowParameter.getAppId();
        // When the form is opened from app hstc, viewsource is set to 2, both here and on each
        // click of more.
        if ("hstc".equals(appId)) {
            this.getModel().setValue("viewsource", "2");
        }
        // The first display lists at most 3 records.
        queryRegRecList(3);
    }

    /**
     * 初始化分录信息
     */

    private void initEntity(List<DynamicObject> regRecordList) {
        // Existing rows are deleted first, so each call rebuilds the whole grid instead of
        // appending.
        this.getView().getModel().deleteEntryData("entryentity");
        this.getView().getModel().batchCreateNewEntryRow("entryentity", regRecordList.size());
        int num = 0;
        for (DynamicObject dynamicObject : regRecordList) {
            this.getView().getModel().setValue("regid", dynamicObject.getLong("id"),num);
            this.getView().getModel().setValue("certid", dynamicObject.getLong("certificate.id"),num);
            // entityid keeps the source record's entity name; getShowParameter maps it to the view
            // form to open.
            this.getView().getModel().setValue("entityid", dynamicObject.getDataEntityType().getName(),num);
            if(dynamicObject.getDataEntityType().getName().equals("soefam_certnotinreg")){
                // Not-stored records take both the registration date and the operation time from
                // modifytime, and the reason from nostorereason.
                this.getView().getModel().setValue("regdate", dynamicObject.getDate("modifytime"),num);
                this.getView().getModel().setValue("regstatus", "A",num);
                this.getView().getModel().setValue("regreason", dynamicObject.getString("nostorereason"),num);
                this.getView().getModel().setValue("remark", dynamicObject.getString("remark"),num);
                this.getView().getModel().setValue("operator", dynamicObject.getDynamicObject("modifier").getString("name"),num);
                this.getView().getModel().setValue("operationtime", dynamicObject.getDate("modifytime"),num);

            }else if (dynamicObject.getDataEntityType().getName().equals("soefam_certinreg")){
                // Stored records use storagedate as the date and the storage location as the
                // reason column.
                this.getView().getModel().setValue("regdate", dynamicObject.getDate("storagedate"),num);
                this.getView().getModel().setValue("regstatus", "B",num);
                this.getView().getModel().setValue("regreason", dynamicObject.getString("storagelocation"),num);
                this.getView().getModel().setValue("remark", dynamicObject.getString("remark"),num);
                this.getView().getModel().setValue("operator", dynamicObject.getDynamicObject("modifier").getString("name"),num);
                this.getView().getModel().setValue("operationtime", dynamicObject.getDate("modifytime"),num);
            }else if (dynamicObject.getDataEntityType().getName().equals("soefam_certreplacereg")){
                this.getView().getModel().setValue("regdate", dynamicObject.getDate("replacedate"),num);
                this.getView().getModel().setValue("regstatus", "C",num);
                // Replacement records have no reason field, so a fixed localised text is shown.
                this.getView().getModel().setValue("regreason",
                        ResManager.loadKDString("证件失效", "CertificateRegRecPlugin_0", "sihc-soefam-formplugin", new Object[0]),num);
                this.getView().getModel().setValue("remark", dynamicObject.getString("remark"),num);
                this.getView().getModel().setValue("operator", dynamicObject.getDynamicObject("modifier").getString("name"),num);
                this.getView().getModel().setValue("operationtime", dynamicObject.getDate("modifytime"),num);
            }else if (dynamicObject.getDataEntityType().getName().equals("soefam_certoutreg")){
                this.getView().getModel().setValue("regdate", dynamicObject.getDate("outdate"),num);
                this.getView().getModel().setValue("regstatus", "D",num);
                // The out reason's name is shown, or null when no outreason is set; only out
                // records fill receiver.
                this.getView().getModel().setValue("regreason",
                        null == dynamicObject.getDynamicObject("outreason") ? null
                                : dynamicObject.getDynamicObject("outreason").getString("name"),num);
                this.getView().getModel().setValue("receiver", dynamicObject.getString("receiver"),num);
                this.getView().getModel().setValue("remark", dynamicObject.getString("remark"),num);
                this.getView().getModel().setValue("operator", dynamicObject.getDynamicObject("modifier").getString("name"),num);
                this.getView().getModel().setValue("operationtime", dynamicObject.getDate("modifytime"),num);
            }
            // Records with any other entity name get only regid, certid and entityid before moving
            // to the next row.
            num = num + 1;
        }
    }


    /**
     * 查询登记记录
     */
    private void queryRegRecList(int sum) {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParam("map");
        // The map parameter must hold a Long under certId, or the cast fails.
        Long certId = (Long) map.get("certId");
        LOG.info("CertificateRegRecPlugin info , certId is {} ", certId);
        DynamicObject[] notInRegList = CERTIFICATE_QUERY_SERVICE.queryCertNotInRegByCertId(certId);
        DynamicObject[] inRegList = CERTIFICATE_QUERY_SERVICE.queryCertInRegByCertId(certId);
        DynamicObject[] outRegList = CERTIFICATE_QUERY_SERVICE.queryCertOutRegByCertId(certId);
        DynamicObject[] replaceRegList = CERTIFICATE_QUERY_SERVICE.queryCertReplaceRegByCertId(certId);

        // The four arrays are joined in a fixed order; the order that matters comes from the
        // createtime sort that follows.
        List<DynamicObject> regRecordAll = Stream.of(Arrays.asList(notInRegList), Arrays.asList(inRegList)
                , Arrays.asList(outRegList), Arrays.asList(replaceRegList)).flatMap(Collection::stream).collect(Collectors.toList());

        // Newest first by creation time.
        List<DynamicObject> regRecordList = regRecordAll.stream().sorted(Comparator.<DynamicObject, Date>comparing(obj -> obj.getDate("createtime")).reversed()).limit(sum).collect(Collectors.toList());

        // Compares all records, not the shown ones. With 7 records and limit 3, more stays
        // visible; after one click the limit is 8, 7 <= 8, and more is hidden. Nothing here makes
        // it visible again.
        if (regRecordAll.size() <= sum) {
            this.getView().setVisible(Boolean.FALSE, "more");
        }

        // With no records at all, the grid is not rebuilt and keeps the rows it had.
        if (regRecordList.size() != 0) {
            initEntity(regRecordList);
        }
    }

    /**
     * 注册按钮监听事件
     */

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners("more");
        // viewdata is handled in afterDoOperation; click reacts only to more.
        this.addClickListeners("viewdata");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String controlKey = ((Control) (evt.getSource())).getKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String appId = formShowParameter.getAppId();
        if ("more".equals(controlKey)) {
            if ("hstc".equals(appId)) {
                this.getModel().setValue("viewsource", "2");
                this.getView().updateView();
            }
            // The new limit is the current row count plus 5, so 3 rows become up to 8.
            queryRegRecList(this.getModel().getEntryEntity("entryentity").size() + 5);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // These action ids are the view form ids that getShowParameter uses as callback keys, so
        // closing any such view triggers the reload.
        if ("soefam_certinregview".equals(actionId) || "soefam_certnotinregview".equals(actionId) || "soefam_certoutregview".equals(actionId) || "soefam_certreplaceregview".equals(actionId)) {
            int rowCount = this.getView().getModel().getEntryEntity("entryentity").getRowCount();
            // Reloading with the current row count keeps the same number of rows while refreshing
            // their data.
            queryRegRecList(rowCount);
        }
    }

    /**
     * 后操作事件
     *
     * @param afterDoOperationEventArgs 操作事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("viewdata".equals(operateKey)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (operationResult != null && operationResult.isSuccess()) {
                // The current row is the one whose data the view form will show.
                int currentRowIndex = this.getView().getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject regDo = this.getView().getModel().getEntryEntity("entryentity").get(currentRowIndex);
                FormShowParameter showParameter = getShowParameter(regDo);
                this.getView().showForm(showParameter);
            }
        }
    }


    /**
     * 获取showparameter
     *
     * @param regDo regDo
     * @return FormShowParameter
     */

    public FormShowParameter getShowParameter(DynamicObject regDo) {
        FormShowParameter showParameter = new FormShowParameter();
        // An entityid outside the four known names is used unchanged as the form id.
        String entityId = regDo.getString("entityid");
        if (entityId.equals("soefam_certnotinreg")) {
            entityId = "soefam_certnotinregview";
            // Not-stored views get regreason instead of regdate; the other views get a formatted
            // regdate.
            showParameter.setCustomParam("regreason", regDo.getString("regreason"));
        } else {
            if (entityId.equals("soefam_certinreg")) {
                entityId = "soefam_certinregview";
            } else if (entityId.equals("soefam_certoutreg")) {
                entityId = "soefam_certoutregview";
            } else if (entityId.equals("soefam_certreplacereg")) {
                entityId = "soefam_certreplaceregview";
            }
            showParameter.setCustomParam("regdate", HRDateTimeUtils.format(regDo.getDate("regdate")));
        }

        showParameter.setFormId(entityId);
        // The callback key equals the view form id, which closedCallBack matches to reload the
        // list.
        showParameter.setCloseCallBack(new CloseCallBack(this, entityId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("regid", regDo.getLong("regid"));
        showParameter.setCustomParam("certid", regDo.getLong("certid"));
        showParameter.setCustomParam("remark", regDo.getString("remark"));
        return showParameter;

    }

}
