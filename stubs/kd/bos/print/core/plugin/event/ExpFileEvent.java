// Stand-in for the host platform's ExpFileEvent: a print is about to be exported to a file of this name.
package kd.bos.print.core.plugin.event;

import java.util.EventObject;

public class ExpFileEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private String fileName;

    public ExpFileEvent(Object source, String fileName) {
        super(source);
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
