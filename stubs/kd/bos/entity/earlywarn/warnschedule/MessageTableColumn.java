// Stand-in for the host platform's MessageTableColumn: a column of a merged message's table.
package kd.bos.entity.earlywarn.warnschedule;

public class MessageTableColumn {

    private final String field;

    public MessageTableColumn(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
