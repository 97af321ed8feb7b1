/*
 * When the preview's data is created, reads the batch and certificate ids from the form's custom
 * parameters, loads that batch's records through the shared domain service, and fills one entry
 * row per record with its channel, title and content.
 */
package kd.sihc.soefam.formplugin.web.remind;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.business.domain.messagerecord.MessageRecordDomainService;

/**
 * 通知记录预览：the messages of one reminder batch (msgBatchId) about one certificate (bizObj), a row a channel, with
 * their subject and body as they were sent.
 */
public class MsgRecordPreviewPlugin extends AbstractFormPlugin {

    private final MessageRecordDomainService MESSAGERECORDDOMAINSERVICE = ServiceFactory.getService(MessageRecordDomainService.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Both parameters must be set and hold numeric text, else toString or Long.valueOf throws.
        Long msgBatchId = Long.valueOf(getView().getFormShowParameter().getCustomParam("msgBatchId").toString());
        Long bizObj = Long.valueOf(getView().getFormShowParameter().getCustomParam("bizObj").toString());
        DynamicObject[] records = MESSAGERECORDDOMAINSERVICE.getBatchRecords(bizObj, msgBatchId);
        // Rows are created in one batch first so each index below exists; no records leaves the
        // entry empty.
        getModel().batchCreateNewEntryRow("entryentity", records.length);
        for (int row = 0; row < records.length; row++) {
            getModel().setValue("sendchannel", records[row].get("sendchannel"), row);
            getModel().setValue("title", records[row].get("title"), row);
            getModel().setValue("content", records[row].get("content"), row);
        }
    }
}
