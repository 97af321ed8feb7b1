// Stand-in for the host platform's WarnMessageReceiver: one receiver of a schedule's messages.
package kd.bos.entity.earlywarn.warnschedule.messageconfig;

public class WarnMessageReceiver {

    private final WarnMessageReceiverTypeEnum receiverType;

    private final String field;

    public WarnMessageReceiver(WarnMessageReceiverTypeEnum receiverType, String field) {
        this.receiverType = receiverType;
        this.field = field;
    }

    public WarnMessageReceiverTypeEnum getReceiverTypeObj() {
        return receiverType;
    }

    public String getField() {
        return field;
    }
}
