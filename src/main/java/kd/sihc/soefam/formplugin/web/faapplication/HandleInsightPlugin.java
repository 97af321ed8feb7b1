/*
 * Builds a read-only progress view of the certificate lend-out and return registrations for one
 * application. The application id arrives as the "id" custom parameter. beforeBindData loads the
 * application's certificate types in sorted order, plus both sets of registrations, and filters
 * them. It then adds one card row per kept registration to entryentity1 (lend-out) or entryentity2
 * (return), ordered by certificate type. statusLabVisible1 and statusLabVisible2 choose which
 * status label and info text each row shows. Each region collapses: click splits the arrow key
 * into an icon name and a region digit, and clickUpDown swaps the visibility of that region's
 * panel and arrows.
 */
package kd.sihc.soefam.formplugin.web.faapplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.queryservice.ConCertTypeQueryService;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.enums.CertManageStatusEnum;
import kd.sihc.soefam.common.enums.CertStockStatusEnum;

public class HandleInsightPlugin extends AbstractFormPlugin {
    /**
     * Both query services are static and obtained once from ServiceFactory, so every form instance
     * shares them.
     */
    private static final FaApplyQueryService FA_APPLY_QUERY_SERVICE =
            ServiceFactory.getService(FaApplyQueryService.class);
    public static final CertificateQueryService CERTIFICATE_QUERY_SERVICE =
            ServiceFactory.getService(CertificateQueryService.class);

    private static final Log LOGGER = LogFactory.getLog(HandleInsightPlugin.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Every key is an icon name followed by a single region digit; click depends on this
        // pattern to split the key.
        this.addClickListeners(new String[]{"certdown1", "certup1", "certdown2", "certup2"});
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        Long id = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        DynamicObject faBill = FA_APPLY_QUERY_SERVICE.getFaBillById(id);
        // Each element of this multi-select collection holds a selected certificate type id under
        // fbasedataid.id.
        DynamicObjectCollection conCertTypes = faBill.getDynamicObjectCollection("concerttype");
        List<Long> conCertTypeIds = conCertTypes.stream()
                .map(conCertType -> conCertType.getLong("fbasedataid.id"))
                .collect(Collectors.toList());
        // The sorted array fixes row order: rows follow certificate type order, not the order in
        // which registrations were returned.
        DynamicObject[] sortedConCertTypes = ConCertTypeQueryService.getSortedConCertTypesByIds(conCertTypeIds);
        DynamicObject[] certLentOutRegs = CERTIFICATE_QUERY_SERVICE.queryLentOutRegByFaIds(id);
        // Statuses that keep a pending registration visible. The list mixes one stock status with
        // two manage statuses, all compared against certificate.managestatus. Both regions use it.
        List<String> manageStatusList = new ArrayList<>(10);
        manageStatusList.add(CertStockStatusEnum.STATUS_IN.getKey());
        manageStatusList.add(CertManageStatusEnum.STATUS_TOLENTOUT.getKey());
        manageStatusList.add(CertManageStatusEnum.STATUS_TORETURN.getKey());
        // 待处理的登记仅在证件状态属于上述状态时保留，其余登记全部保留
        List<DynamicObject> certLentOutRegList = Arrays.stream(certLentOutRegs)
                .filter(certLentOutReg -> !"0".equals(certLentOutReg.getString("registerstate")) ||
                        manageStatusList.contains(certLentOutReg.getString("certificate.managestatus")))
                .collect(Collectors.toList());

        // With no lend-out registrations left after filtering, the whole lend-out region certflex1
        // is hidden.
        if (certLentOutRegList.size() == 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"certflex1"});
        }

        // Nested pass: for each type in sorted order, every registration of that type gets a row.
        // A registration whose type is not among the application's types never gets a row.
        for (DynamicObject conCertType : sortedConCertTypes) {
            long conCertTypeId = conCertType.getLong("id");
            for (DynamicObject certLentOutReg : certLentOutRegList) {
                long certConCertTypeId = certLentOutReg.getLong("certificate.concerttype.id");
                if (conCertTypeId != certConCertTypeId) {
                    continue;
                }
                String registerState = certLentOutReg.getString("registerstate");

                // State 0 is pending: only the certificate name is set, and the row shows the
                // pending label instead of info text.
                if ("0".equals(registerState)) {
                    // createNewEntryRow returns the new row index, which every later setValue and
                    // visibility call for this row must use.
                    int index = this.getModel().createNewEntryRow("entryentity1");
                    String certName = certLentOutReg.getString("certificate.concerttype.name");
                    this.getModel().setValue("certname1", certName, index);
                    this.statusLabVisible1(registerState, index);
                } else if ("1".equals(registerState)) {
                    int index = this.getModel().createNewEntryRow("entryentity1");
                    String certName = certLentOutReg.getString("certificate.concerttype.name");
                    String modifierName = certLentOutReg.getString("modifier.name");
                    Date modifyTime = certLentOutReg.getDate("modifytime");
                    String modifyTimeStr = DateUtils.formatDate(modifyTime, new Object[] {"yyyy-MM-dd HH:mm"});
                    this.getModel().setValue("certname1", certName, index);
                    this.getModel().setValue("certinfo1", ResManager
                            .loadKDString("%1$s于%2$s登记借出。", "HandleInsightPlugin_0",
                            "sihc-soefam-formplugin", new Object[]{modifierName, modifyTimeStr}), index);
                    this.statusLabVisible1(registerState, index);
                } else if ("2".equals(registerState)) {
                    int index = this.getModel().createNewEntryRow("entryentity1");
                    String certName = certLentOutReg.getString("certificate.concerttype.name");
                    String modifierName = certLentOutReg.getString("modifier.name");
                    Date modifyTime = certLentOutReg.getDate("modifytime");
                    String modifyTimeStr = DateUtils.formatDate(modifyTime, new Object[] {"yyyy-MM-dd HH:mm"});
                    this.getModel().setValue("certname1", certName, index);
                    this.getModel().setValue("certinfo1", ResManager
                            .loadKDString("%1$s于%2$s终止借出。", "HandleInsightPlugin_2",
                            "sihc-soefam-formplugin", new Object[]{modifierName, modifyTimeStr}), index);
                    this.statusLabVisible1(registerState, index);
                }
            }
        }

        // Return registrations are filtered against the same manageStatusList, so the pending rule
        // matches the lend-out region.
        DynamicObject[] certReturnRegs = CERTIFICATE_QUERY_SERVICE.queryReturnRegByFaIds(id);
        // 排除已终止的登记，待处理的登记仅在证件状态属于上述状态时保留
        List<DynamicObject> certReturnRegList = Arrays.stream(certReturnRegs)
                .filter(certReturnReg -> !certReturnReg.getString("registerstate").equals("2"))
                .filter(certReturnReg -> !"0".equals(certReturnReg.getString("registerstate")) ||
                        manageStatusList.contains(certReturnReg.getString("certificate.managestatus")))
                .collect(Collectors.toList());
        LOGGER.info("HandleInsightPlugin.beforeBindData.certReturnRegList:{}",certReturnRegList);
        // With no return registrations left, the whole return region certflex2 is hidden.
        if (certReturnRegList.size() == 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"certflex2"});
        }

        // Same type-ordered pass as for lend-out, but after filtering only states 0 and 1 can
        // occur.
        for (DynamicObject conCertType : sortedConCertTypes) {
            long conCertTypeId = conCertType.getLong("id");
            for (DynamicObject certReturnReg : certReturnRegList) {
                LOGGER.info("HandleInsightPlugin.beforeBindData.certReturnReg:{}",certReturnReg);
                long certConCertTypeId = certReturnReg.getLong("certificate.concerttype.id");
                if (conCertTypeId != certConCertTypeId) {
                    continue;
                }
                String registerState = certReturnReg.getString("registerstate");

                if ("0".equals(registerState)) {
                    int index = this.getModel().createNewEntryRow("entryentity2");
                    String certName = certReturnReg.getString("certificate.concerttype.name");
                    this.getModel().setValue("certname2", certName, index);
                    this.statusLabVisible2(registerState, index);
                } else if ("1".equals(registerState)) {
                    int index = this.getModel().createNewEntryRow("entryentity2");
                    String certName = certReturnReg.getString("certificate.concerttype.name");
                    String modifierName = certReturnReg.getString("modifier.name");
                    Date modifyTime = certReturnReg.getDate("modifytime");
                    String modifyTimeStr = DateUtils.formatDate(modifyTime, new Object[] {"yyyy-MM-dd HH:mm"});
                    this.getModel().setValue("certname2", certName, index);
                    this.getModel().setValue("certinfo2", ResManager
                            .loadKDString("%1$s于%2$s登记归还。", "HandleInsightPlugin_1",
                            "sihc-soefam-formplugin", new Object[]{modifierName, modifyTimeStr}), index);
                    this.statusLabVisible2(registerState, index);
                }
            }
        }

        // 默认隐藏向下箭头
        this.getView().setVisible(Boolean.FALSE, new String[]{"certdown1", "certdown2"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The source control's key drives the toggle; for example, "certdown2" splits into icon
        // "certdown" and region "2". This works because every registered key ends with one region
        // digit.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        String clickIcon = key.substring(0, key.length() - 1);
        String whichRegion = key.substring(key.length() - 1);
        this.clickUpDown(clickIcon, whichRegion);
    }

    /**
     * The region digit is appended to each control name, so region "1" targets certinfoflex1,
     * certup1 and certdown1. Any icon name other than certdown or certup does nothing.
     */
    public void clickUpDown(String clickIcon, String whichRegion) {
        if ("certdown".equals(clickIcon)) {
            // 单击向下箭头，显示对应区域的信息，并且切换为显示向上箭头
            this.getView().setVisible(Boolean.TRUE, new String[]{"certinfoflex" + whichRegion, "certup" + whichRegion});
            this.getView().setVisible(Boolean.FALSE, new String[]{"certdown" + whichRegion});
        } else if ("certup".equals(clickIcon)) {
            // 单击向上箭头，隐藏对应区域的信息，并且切换为显示向下箭头
            this.getView().setVisible(Boolean.FALSE, new String[]{"certinfoflex" + whichRegion, "certup" + whichRegion});
            this.getView().setVisible(Boolean.TRUE, new String[]{"certdown" + whichRegion});
        }
    }

    /**
     * For states 0, 1 and 2, exactly one status label is visible per row. The info text shows for
     * every state except pending, because pending rows never have certinfo1 set.
     */
    public void statusLabVisible1(String registerState, int index) {
        // 显示对应的待处理、完成、终止标签
        CardEntry cardEntry = this.getControl("entryentity1");
        cardEntry.setChildVisible("0".equals(registerState), index, new String[]{"pendinglab1"});
        cardEntry.setChildVisible(!"0".equals(registerState), index, new String[]{"certinfo1"});
        cardEntry.setChildVisible("1".equals(registerState), index, new String[]{"completelab1"});
        cardEntry.setChildVisible("2".equals(registerState), index, new String[]{"terminationlab1"});
    }

    /**
     * Return rows need no termination label, because terminated return registrations are removed
     * before any rows are built.
     */
    public void statusLabVisible2(String registerState, int index) {
        // 显示对应的待处理、完成标签
        CardEntry cardEntry = this.getControl("entryentity2");
        cardEntry.setChildVisible("0".equals(registerState), index, new String[]{"pendinglab2"});
        cardEntry.setChildVisible(!"0".equals(registerState), index, new String[]{"certinfo2"});
        cardEntry.setChildVisible("1".equals(registerState), index, new String[]{"completelab2"});
    }

}
