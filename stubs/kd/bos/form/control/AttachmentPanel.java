// Stand-in for the host platform's AttachmentPanel: a bill's attachments, with upload and mark listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadListener;

/**
 * This stub only stores its listeners; the platform calls them when attachments change.
 */
public class AttachmentPanel extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();

    private final List<AttachmentMarkListener> markListeners = new ArrayList<>();

    public AttachmentPanel(String key, IFormView view) {
        super(key, view);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void addMarkListener(AttachmentMarkListener listener) {
        markListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    public List<AttachmentMarkListener> getMarkListeners() {
        return markListeners;
    }
}
