// Stand-in for the host platform's WarnMessageReceiverType: a group of receivers of a schedule's messages.
package kd.bos.entity.earlywarn.warnschedule.messageconfig;

import java.util.ArrayList;
import java.util.List;

public class WarnMessageReceiverType {

    private final List<WarnMessageReceiver> receivers = new ArrayList<>();

    public List<WarnMessageReceiver> getReceivers() {
        return receivers;
    }
}
