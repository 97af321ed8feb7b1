// Stand-in for the host platform's MessageContent: a merged message's head, table columns and end.
package kd.bos.entity.earlywarn.warnschedule;

import java.util.List;

public class MessageContent {

    private final String messageHead;

    private final String messageEnd;

    private final List<MessageTableColumn> tableColumns;

    public MessageContent(String messageHead, String messageEnd, List<MessageTableColumn> tableColumns) {
        this.messageHead = messageHead;
        this.messageEnd = messageEnd;
        this.tableColumns = tableColumns;
    }

    public String getMessageHead() {
        return messageHead;
    }

    public String getMessageEnd() {
        return messageEnd;
    }

    public List<MessageTableColumn> getTableColumns() {
        return tableColumns;
    }
}
