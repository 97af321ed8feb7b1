/*
 * Lets the "attachmentpanel" control report uploads, removals and marks back to this plugin.
 * registerListener attaches the plugin as both upload and mark listener. After save, submit or the
 * flowchart view, and after an attachment is removed, the event goes to FAApplicationService
 * together with the view. A mark on one attachment is also written to its paired uid.
 */
package kd.sihc.soefam.formplugin.web.onbusabroadapply;

import java.util.EventObject;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.sihc.soefam.business.formservice.faapplication.FAApplicationService;

/**
 * @description: 执行公务出国（境）任务申请单附件类
 */
public class OnBusAbroadAttachmentPlugin extends AbstractFormPlugin implements UploadListener, AttachmentMarkListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final AttachmentPanel attachmentPanel = this.getControl("attachmentpanel");
        attachmentPanel.addUploadListener(this);
        attachmentPanel.addMarkListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only these three operation keys reach the shared handler; every other key gets only the
        // base behaviour.
        if ("save".equals(operateKey) || "submit".equals(operateKey) || "donothing_viewflowchart".equals(operateKey)) {
            FAApplicationService.afterDoOperationFormHandle(afterDoOperationEventArgs, this.getView(), this);
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        FAApplicationService.afterRemoveHandle(evt, this.getView());
    }

    @Override
    public void mark(AttachmentMarkEvent evt) {
        AttachmentMarkListener.super.mark(evt);
        String uid = evt.getUid();
        // Attachments come in pairs whose uids differ only by the "-other" suffix, and the
        // description goes to the partner. For example, "abc-other" marks "abc", and "abc" marks
        // "abc-other". replaceAll removes every occurrence of the suffix.
        if (uid.contains("-other")) {
            AttachmentServiceHelper.mark(uid.replaceAll("-other", ""), evt.getDescription());
        } else {
            AttachmentServiceHelper.mark(uid + "-other", evt.getDescription());
        }
    }
}
