// Stand-in for the host platform's IEarlyWarnCustomReceiver: the plug-in that names a message's receivers.
package kd.bos.entity.earlywarn.warn.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;

public interface IEarlyWarnCustomReceiver {

    List<Long> getReceiverIds(EarlyWarnContext context, DynamicObject[] data);
}
