/*
 * Fills an entry grid with certificate records for the person ids passed in the custom parameter
 * id, and totals them by stock status. beforeBindData and a change of checkboxfield both re-query
 * through queryPermission and rebuild the grid through initEntity. initEntity clears the entry,
 * writes one row per record and stores the total plus three per-status counts through
 * setLabVisible. When the checkbox is ticked, the list is narrowed to records whose certificate
 * info has effective status "1".
 */
package kd.sihc.soefam.formplugin.web.certificate;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.common.constants.certificate.CertificateConstants;
import kd.sihc.soefam.common.enums.CertStockStatusEnum;

/**
 * @Description 证照管理插件-信息列表
 */
public class CertInfoDetPlugin extends AbstractFormPlugin implements CertificateConstants {
    private static final Log LOG = LogFactory.getLog(CertInfoDetPlugin.class);

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        //更新卡片-证照证件信息
        List<DynamicObject> dynamicObjectList = queryPermission();
        // The grid and counters are rebuilt from a fresh query each time the form binds.
        initEntity(dynamicObjectList);
    }

    /**
     * @Description 将dynamicObjectList装入视图
     */
    private void initEntity(List<DynamicObject> dynamicObjectList) {
        //删除原先的数据
        getView().getModel().deleteEntryData("entryentity");
        // The total counts every record passed in and is set after the old rows are cleared. With
        // an empty list it becomes 0, and the three status counters are also written as 0.
        getModel().setValue("certnum",dynamicObjectList.size());
        int notinNum = 0; // 待入库
        int inNum = 0; // 在库或待出库
        int outNum = 0; // 已出库
        // 将dynamicObjectList装入视图
        if (!ObjectUtils.isEmpty(dynamicObjectList)) {
            // All rows are created in one batch and then filled by index num, which follows the
            // list order.
            getView().getModel().batchCreateNewEntryRow("entryentity", dynamicObjectList.size());
            //将证照对象中的信息杂糅至界面所需要体现的字段中
            int num = 0;
            for (DynamicObject dynamicObject : dynamicObjectList) {
                // 证照
                long fid = dynamicObject.getLong("id");
                getView().getModel().setValue("fid", fid, num);
                // A record without certificate info gets only its id, stock status and certificate
                // type. Its number, authority, dates, remarks and effective status stay empty.
                if (dynamicObject.getDynamicObject("certinfo") != null) {
                    getView().getModel().setValue("certnumber", dynamicObject.getDynamicObject("certinfo").getString("certnumber"), num);//证件号码
                    getView().getModel().setValue("signorg", dynamicObject.getDynamicObject("certinfo").getString("signorg"), num);//签发机关
                    Date signDate = dynamicObject.getDynamicObject("certinfo").getDate("signdate");//签发日期
                    Date perValDate = dynamicObject.getDynamicObject("certinfo").getDate("pervaldate");//有效截止日期
                    try {
                        // Dates are written as formatted strings, and a null date leaves its cell
                        // empty. Any formatting failure is rethrown as a KDException, which stops
                        // the fill partway.
                        if (signDate != null) {
                            getView().getModel().setValue("signdate", HRDateTimeUtils.format(signDate), num);
                        }
                        if (perValDate != null) {
                            getView().getModel().setValue("pervaldate", HRDateTimeUtils.format(perValDate), num);
                        }
                    } catch (Exception exception) {
                        //日期格式转换异常
                        String exceptionMsg = ResManager.loadKDString("日期格式转换异常！", "CertInfoDetPlugin_0", "sihc-soefam-formplugin", new Object[0]);
                        throw new KDException(exception, new ErrorCode("CertInfoDetPlugin", exceptionMsg));
                    }
                    getView().getModel().setValue("remarks", dynamicObject.getDynamicObject("certinfo").getString("remarks"), num);//备注 remarks
                    getView().getModel().setValue("effectivestatus", dynamicObject.getDynamicObject("certinfo").getString("effectivestatus"), num);//有效状态
                }

                getView().getModel().setValue("stockstatus", dynamicObject.getString("stockstatus"), num);//库存状态
                // The certificate type cell holds only the referenced id, or null when no type is
                // set.
                getView().getModel().setValue("concerttype", dynamicObject.getDynamicObject("concerttype") == null ? null : dynamicObject.getDynamicObject("concerttype").get("id"), num);//证照名称

                num++;

                // A status other than these four adds to no counter, so the three counters can sum
                // to less than certnum. In-stock and to-be-out records both count toward inNum.
                if (CertStockStatusEnum.STATUS_NOTIN.getKey().equals(dynamicObject.getString("stockstatus"))) {
                    notinNum++;
                } else if (CertStockStatusEnum.STATUS_IN.getKey().equals(dynamicObject.getString("stockstatus"))||CertStockStatusEnum.STATUS_TOOUT.getKey().equals(dynamicObject.getString("stockstatus"))) {
                    inNum++;
                } else if (CertStockStatusEnum.STATUS_OUT.getKey().equals(dynamicObject.getString("stockstatus"))) {
                    outNum++;
                }
            }
        }
        // 设置标签页可见
        setLabVisible(notinNum, inNum, outNum);
    }

    /**
     * 设置标签页可见
     */
    private void setLabVisible(int notinNum, int inNum, int outNum) {
        // 设置tab标签值
        // 待入库
        getModel().setValue("notinnum", notinNum);
        // 在库或待出库
        getModel().setValue("innum", inNum);
        // 已出库
        getModel().setValue("outnum", outNum);
    }

    /**
     * 更新卡片-证照证件信息
     */
    private List<DynamicObject> queryPermission() {
        // Each call creates a new query service instance.
        CertificateQueryService certificateQueryService = new CertificateQueryService();
        List<Long> personIds = getView().getFormShowParameter().getCustomParam("id");
        LOG.info("CertinfodetPlugin info queryPermission fail , personIds is not exist {} ", personIds);
        DynamicObject[] dynamicObjects = certificateQueryService.queryPermissionByFilPerson(personIds);
        // The array is wrapped as a fixed-size list, and the sort then collects into a new list.
        List<DynamicObject> dynamicObjectList = Arrays.asList(dynamicObjects);
        // Sorting on the boolean "certinfo is null" puts false before true, so records that have
        // certificate info come first. The sort is stable, so [A(no info), B(info), C(info)]
        // becomes [B, C, A].
        dynamicObjectList = dynamicObjectList.stream().sorted(Comparator.comparing(x -> x.getDynamicObject("certinfo") == null)).collect(Collectors.toList());
        return dynamicObjectList;
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        //监听有效标识是否勾选
        String name = args.getProperty().getName();
        // Only the first entry of the change set is read.
        ChangeData changeData = args.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        if (StringUtils.equals("checkboxfield", name)) {
            Boolean checkedValue = (Boolean) newValue;
            // The method queries again instead of filtering the current grid, so unticking the box
            // restores the full list.
            List<DynamicObject> dynamicObjectList = queryPermission();
            if(checkedValue){
                // Effective status is compared with "1" as a string, and records without
                // certificate info are dropped while the box is ticked.
                dynamicObjectList =  dynamicObjectList.stream().filter(x -> x.getDynamicObject("certinfo") != null && "1".equals(x.getDynamicObject("certinfo").get("effectivestatus"))).collect(Collectors.toList());
            }
            initEntity(dynamicObjectList);
        }
    }
}
