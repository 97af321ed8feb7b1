/*
 * Shows the notification history for one record as a list of cards, one per message batch, and
 * embeds a preview of the selected batch beside the list. beforeBindData reads the record id from
 * the app cache and loads its message records through the domain service. It sorts them newest
 * first, groups them by batch id and has initEntity fill one card row per batch. It then opens the
 * preview for the newest batch. A card click opens that row's preview in the same container and
 * swaps which of the two panels each card shows, so only the chosen card looks selected.
 */
package kd.sihc.soefam.formplugin.web.remind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.business.domain.messagerecord.MessageRecordDomainService;
import kd.sihc.soefam.common.constants.MsgRecordConstant;
import kd.sihc.soefam.common.constants.certificate.MesReminderConstants;

public class MesReminderRecordPlugin extends AbstractFormPlugin implements MesReminderConstants,RowClickEventListener,MsgRecordConstant{

    /**
     * Domain service that loads the message records for the cached record id in beforeBindData.
     */
    private final MessageRecordDomainService  MESSAGERECORDDOMAINSERVICE= ServiceFactory.getService(MessageRecordDomainService.class);

    /**
     * Custom event key; when it arrives, the view runs its refresh operation.
     */
    public static final String SLIDE_MOTION  = "afterShowSlideBill";

    private static final String PARAM_MSG_BATCH_ID = "msgBatchId";

    private static final String PARAM_BIZ_OBJ  = "bizObj";

    @Override
    public void customEvent(CustomEventArgs args) {
        // 侧滑单据显示后刷新
        if (SLIDE_MOTION.equals(args.getKey())) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Card panel clicks are routed to click(), which switches the preview to the clicked
        // batch.
        this.addClickListeners("cardentryflexpanelap1");
    }


    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The record id is read from the app cache where the opening list stored it under its
        // page id.
        IAppCache iAppCache = AppCache.get("cache_soefam_pkidlist");
        Long pkId=iAppCache.get(this.getView().getFormShowParameter().getParentPageId() + "fid",Long.class);
        // The key is the parent page id followed by "fid", so each opening list page has its own
        // cache entry.
        DynamicObject[] dynamicObjects=MESSAGERECORDDOMAINSERVICE.getDynamicObjects(pkId);
        List<DynamicObject> dynamicObjectList= Arrays.asList(dynamicObjects);
        // Sorted descending on sendtime. The first record decides the order of the batches and
        // which preview opens first.
        dynamicObjectList=dynamicObjectList.stream()
                .sorted(Comparator.comparing((DynamicObject obj)->obj.getDate("sendtime")).reversed())
                .collect(Collectors.toList());
        // Keyed by batch id in the order each id is first met in the sorted list, so batches
        // appear newest first; every value is the whole sorted list, and initEntity filters it
        // down to the key's batch.
        Map<Long, List<DynamicObject>> orgDynamicObject = new LinkedHashMap<>(0);
        for(DynamicObject dynamicObject: dynamicObjectList){
            orgDynamicObject.put(Long.valueOf(dynamicObject.get("msgbatchid").toString()),dynamicObjectList);
        }
        initEntity(orgDynamicObject);
        // With no records the map is empty, initEntity leaves the entry untouched and no preview
        // is opened.
        if(!orgDynamicObject.isEmpty()) {
            // The first sorted record is the newest, so its batch matches card row 0, which
            // initEntity marks as selected.
            Object bizObj = dynamicObjectList.get(0).get("bizobj");
            Object msgBatchId = dynamicObjectList.get(0).get("msgbatchid");
            showFormMethod(bizObj, msgBatchId);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        CardEntry entryGrid = this.getView().getControl("entryentity");
        // The row count is taken before the panel swap so every card can first be reset to the
        // unselected look.
        int size = this.getModel().getEntryEntity("entryentity").size();
        int focusRow = entryGrid.getEntryState().getFocusRow();
        Object bizObj= this.getModel().getValue("bizobj", focusRow);
        Object msgBatchId= this.getModel().getValue("msgbatchid", focusRow);
        showFormMethod(bizObj,msgBatchId);
        // Each card is reset to show "cardentryflexpanelap5" and hide "cardentryflexpanelapout";
        // the focused row is then flipped so it alone shows the selected panel.
        for(int i = 0; i < size; i++) {
            entryGrid.setChildVisible(Boolean.FALSE, (i), new String[]{"cardentryflexpanelapout"});
            entryGrid.setChildVisible(Boolean.TRUE, (i),new String[]{"cardentryflexpanelap5"});
        }
        entryGrid.setChildVisible(Boolean.FALSE, (focusRow),new String[]{"cardentryflexpanelap5"});
        entryGrid.setChildVisible(Boolean.TRUE, (focusRow), new String[]{"cardentryflexpanelapout"});
    }

    /**
     * Replaces the card entry with one row per map key, numbered in map iteration order. Each row
     * gets per-channel send statuses, sender, formatted send time, push scene, business object and
     * batch id. Must run with a non-empty map for any row to be written.
     */
    private void initEntity(Map<Long, List<DynamicObject>> orgDynamicObject) {
        if(!orgDynamicObject.isEmpty()) {
            this.getView().getModel().deleteEntryData("entryentity");
            this.getView().getModel().batchCreateNewEntryRow("entryentity", orgDynamicObject.size());
            Set<Map.Entry<Long, List<DynamicObject>>> entries = orgDynamicObject.entrySet();
            CardEntry cardEntry = getControl("entryentity");
            int num=0;
            for (Map.Entry<Long, List<DynamicObject>> entry : entries) {
                List<DynamicObject> dynamicObjectListOld = orgDynamicObject.get(entry.getKey());
                // 只保留当前批次号的记录
                List<DynamicObject> dynamicObjectList=new ArrayList<>(0);
                for(DynamicObject dynamicObject: dynamicObjectListOld) {
                    if(dynamicObject.get("msgbatchid").toString().equals(String.valueOf(entry.getKey()))){
                        dynamicObjectList.add(dynamicObject);
                    }
                }
                for (DynamicObject dynamicObject : dynamicObjectList) {
                    // Channel "0" fills the email status, "1" the SMS status and "2" the system
                    // status, each into a pair of fields; other channel values write no status.
                    // When a batch has several records on one channel, the last one in the list,
                    // which is the earliest sent, is the value left.
                    if ( dynamicObject.get("sendchannel").toString().equals("0")){
                        this.getView().getModel().setValue("emailstatus", dynamicObject.get("sendstatus"), num);
                        this.getView().getModel().setValue("emailstatussl", dynamicObject.get("sendstatus"), num);
                    }
                    else if (dynamicObject.get("sendchannel").toString().equals("1")) {
                        this.getView().getModel().setValue("smsstatus", dynamicObject.get("sendstatus"), num);
                        this.getView().getModel().setValue("smsstatussl", dynamicObject.get("sendstatus"), num);
                    }
                    else if (dynamicObject.get("sendchannel").toString().equals("2")) {
                        this.getView().getModel().setValue("sysstatus", dynamicObject.get("sendstatus"), num);
                        this.getView().getModel().setValue("sysstatussl", dynamicObject.get("sendstatus"), num);
                    }
                }
                // The filtered list keeps the descending sendtime order, so sender, time and scene
                // come from the batch's newest record.
                Object sender = dynamicObjectList.get(0).getDynamicObject("sender").getString("name");
                Date sendTimeDate = dynamicObjectList.get(0).getDate("sendtime");
                String sendTime = HRInteDateTimeUtil.formatDate("soefam_reminderrecord", "sendtime", sendTimeDate);
                this.getView().getModel().setValue("sendername", sender, num);
                this.getView().getModel().setValue("sendernamesl", sender, num);
                this.getView().getModel().setValue("dateandtime", sendTime, num);
                this.getView().getModel().setValue("remindrecord", dynamicObjectList.get(0).get("pushscene"), num);
                this.getView().getModel().setValue("bizobj", dynamicObjectList.get(0).get("bizobj"), num);
                this.getView().getModel().setValue("msgbatchid", dynamicObjectList.get(0).get("msgbatchid"), num);
                // Every row starts without the selected panel; only row 0 is switched to it after
                // the loop.
                cardEntry.setChildVisible(Boolean.FALSE,(num),new String[]{"cardentryflexpanelapout"});
                num=num+1;
            }
            cardEntry.setChildVisible(Boolean.FALSE,(0),new String[]{"cardentryflexpanelap5"});
            cardEntry.setChildVisible(Boolean.TRUE,(0),new String[]{"cardentryflexpanelapout"});
        }
    }

    /**
     * Opens the preview form inside container "flexpanelap3" on this page, passing the batch id
     * and business object as custom parameters. Each call shows a new preview in that container.
     */
    private FormShowParameter showFormMethod(Object bizObj, Object msgBatchId){
        FormShowParameter showParameter=new FormShowParameter();
        showParameter.setCaption(ResManager.loadKDString("通知记录", "MesReminderRecordPlugin_0", "sihc-soefam-formplugin", new Object[0]));
        showParameter.setFormId("soefam_msgrecordpreview");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setCustomParam(PARAM_MSG_BATCH_ID, msgBatchId);
        showParameter.setCustomParam(PARAM_BIZ_OBJ, bizObj);
        showParameter.getOpenStyle().setTargetKey("flexpanelap3");
        this.getView().showForm(showParameter);
        return showParameter;
    }
}
