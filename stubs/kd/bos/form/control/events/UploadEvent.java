// Stand-in for the host platform's UploadEvent: the attachments uploaded or removed, as maps holding their uid.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }
}
