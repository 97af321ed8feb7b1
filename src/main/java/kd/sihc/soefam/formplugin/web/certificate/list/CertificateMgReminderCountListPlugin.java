/*
 * Adds a "remindercount" column to a certificate list showing how many distinct message batches
 * were sent for each row, and opens a slide preview when that count is clicked. For each page of
 * data, beforePackageData runs one query against the reminder record entity, counts distinct batch
 * ids per row and stores the counts in pkIdAndNum. packageData then reads that map for each cell.
 * beforeBindData registers the slide preview form, and the hyperlink handler stores the focused
 * row id in an app cache before showing the preview.
 */
package kd.sihc.soefam.formplugin.web.certificate.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.business.domain.messagerecord.MessageRecordDomainService;
import kd.sihc.soefam.common.utils.StopWatchUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.time.StopWatch;

public class CertificateMgReminderCountListPlugin extends AbstractListPlugin{

    // key:FID value:送达次数
    private Map<Long,Integer> pkIdAndNum = new HashMap<>(0);
    // 获取处理消息送达表
    private static final HRBaseServiceHelper REMINDERRECORDSERVICEHELPER = new HRBaseServiceHelper("soefam_reminderrecord");
    /**
     * Supplies the message records for a row; the hyperlink handler opens the preview only when
     * this returns at least one record.
     */
    private final MessageRecordDomainService MESSAGERECORDDOMAINSERVICE = ServiceFactory.getService(MessageRecordDomainService.class);

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        StopWatch stopWatch = StopWatchUtils.startWatchTime();
        super.beforePackageData(e);
        // 获取当前页的pkId数组
        List<Long> pkIdList = new ArrayList<>();
        // Primary keys are taken from the rows about to be packaged, so the query covers just this
        // page rather than the whole list.
        DynamicObject[] pageData = e.getPageData().toArray(new DynamicObject[0]);
        for (DynamicObject dynamicObject : pageData) {
            Object pkValue = dynamicObject.getPkValue();
            pkIdList.add(Long.valueOf(pkValue.toString()));
        }
        // 根据数组查询<送达次数（去除重复批次）,业务实体id>
        QFilter qFilter =  new QFilter("bizobj","in",pkIdList);
        // One "in" query for all page ids avoids a query per row; only the business object id and
        // the batch id are read.
        DynamicObject[] dynamicObjects = REMINDERRECORDSERVICEHELPER.query("bizObj,msgbatchid", qFilter.toArray());
        // id:bizObj
        Map<String, List<DynamicObject>> bizObj = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(record -> record.getString("bizObj")));
        // 在首次加载处理，存入map
        for (Long pkId : pkIdList) {
            // A row with no reminder records is stored as 0, so its cell shows 0 rather than an
            // empty value.
            List<DynamicObject> dynamicObjectList = bizObj.get(pkId.toString());
            if (ObjectUtils.isEmpty(dynamicObjectList)) {
                pkIdAndNum.put(pkId,0);
                continue;
            }
            // 去除重复的批次号并返回
            List<Long> msgbatchid = dynamicObjectList.stream().map(record -> record.getLong("msgbatchid")).distinct().collect(Collectors.toList());
            // Several records can share a batch id, so only distinct batches are counted; records
            // with batch ids 7, 7 and 9 give a count of 2.
            pkIdAndNum.put(pkId,msgbatchid.size());
        }
        StopWatchUtils.stopWatchTime(stopWatch, CertificateMgReminderCountListPlugin.class,"beforePackageData",null);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        StopWatch stopWatch = StopWatchUtils.startWatchTime();
        // Registering the slide form here, before data binds, lets showSlidePreviewForm open it
        // later without setting it up again.
        setSlidePreviewForm(this.getView());
        StopWatchUtils.stopWatchTime(stopWatch, CertificateMgReminderCountListPlugin.class,"beforeBindData",null);
    }

    // 重写方法，编辑列表数据
    @Override
    public void packageData(PackageDataEvent pkd) {
        super.packageData(pkd);
        // 获取当前字段名key
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) pkd.getSource();
        // The column's field key decides which cells get a computed value; all other columns keep
        // their default formatting.
        String fieldKey = columnDesc.getFieldKey();
        Object pkValue  = pkd.getRowData().getPkValue();
        setPackageData(pkd,fieldKey,pkValue);
    }

    // 根据字段名加工成前端要显示的数据格式
    private void setPackageData(PackageDataEvent pkd,String fieldKey,Object pkValue) {
        switch (fieldKey){
            //  送达次数
            case "remindercount" :
                // The value comes from the counts computed in beforePackageData for this page,
                // looked up by the row's primary key.
                pkd.setFormatValue(pkIdAndNum.get(pkValue));
                break;
                default:break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        Long pkId = Long.valueOf(this.getFocusRowPkId().toString());
        // Message records are loaded for the focused row before the field name is checked, so this
        // runs for any hyperlink click in the list.
        DynamicObject[] dynamicObjects = MESSAGERECORDDOMAINSERVICE.getDynamicObjects(pkId);
        String fieldName = args.getFieldName();
        if ("remindercount".equals(fieldName)) {
            // The default hyperlink action is always cancelled for this column; when the row has
            // no message records, the click does nothing.
            args.setCancel(true);
            if (dynamicObjects.length > 0) {
                // 存放当前行的单据ID
                IAppCache iAppCache = AppCache.get("cache_soefam_pkidlist");
                // The focused row id is put in an app cache under this page's id for the preview
                // form to read.
                iAppCache.put(this.getView().getPageId() + "fid",this.getFocusRowPkId());
                showSlidePreviewForm(this.getView());
            }
        }
    }

    /**
     * Tells the client to dock the announcement form as a slide panel at the top with offset 0;
     * this only configures the panel and does not show it.
     */
    public  static  void setSlidePreviewForm(IFormView iFormView){
        IClientViewProxy proxy = iFormView.getService(IClientViewProxy.class);
        Map<String, Object> map = new HashMap<>(3);
        map.put("dc", "top");
        map.put("formId", "soefam_announcement");
        map.put("offset", 0);
        proxy.addAction("setSlideBillFormId", map);
    }

    /**
     * Asks the client to show the slide panel registered in setSlidePreviewForm for the
     * announcement form.
     */
    public static void showSlidePreviewForm(IFormView iFormView){
        IClientViewProxy proxy = iFormView.getService(IClientViewProxy.class);
        Map<String, Object> map = new HashMap<>(2);
        map.put("formId", "soefam_announcement");
        map.put("show", "false");
        proxy.addAction("showSlideBill", map);

    }
}
