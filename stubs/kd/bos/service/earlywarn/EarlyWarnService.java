// Stand-in for the host platform's early-warning service: runs a schedule through the plug-ins that the data
// source entity's metadata names ("earlyWarn": dataSource, receiver, messageCompiler) and records the messages.
package kd.bos.service.earlywarn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.kit.StringTemplateParser;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnCustomReceiver;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnDataSource;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnMessageCompiler;
import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.FormMeta;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class EarlyWarnService {

    private EarlyWarnService() {
    }

    /**
     * Builds the filter from the schedule's condition, gets the data, then for each row asks the receiver plug-in
     * for the receivers and the compiler for the message from the schedule's template; each message
     * (bos_warnmessage: schedule, receivers, content) is saved in the store and returned.
     */
    public static List<DynamicObject> run(WarnSchedule schedule) {
        String entity = schedule.getDataSourceEntity();
        IEarlyWarnDataSource dataSource = plugin(entity, "dataSource");
        IEarlyWarnCustomReceiver receiver = plugin(entity, "receiver");
        IEarlyWarnMessageCompiler compiler = plugin(entity, "messageCompiler");
        EarlyWarnContext context = new EarlyWarnContext(schedule);
        List<QFilter> filters = dataSource.buildFilter(entity, schedule.getFilterCondition(), context);
        DynamicObjectCollection data = dataSource.getData(entity, filters, context);
        context.setWarnDataList(data);
        String template = schedule.getMessageConfig().getSingleContent();
        List<String> fields = new ArrayList<>();
        new StringTemplateParser().parse(template, field -> {
            fields.add(field);
            return "";
        });
        List<DynamicObject> messages = new ArrayList<>();
        for (DynamicObject row : data) {
            DynamicObject message = Store.newObject("bos_warnmessage");
            message.set("schedule", entity);
            message.set("receivers", receiver == null ? new ArrayList<Long>() : receiver.getReceiverIds(context, new DynamicObject[]{row}));
            message.set("content", compiler == null ? template : compiler.getSingleMessage(template, fields, row, context));
            Store.save(message);
            messages.add(message);
        }
        return messages;
    }

    /** The field tree that the schedule designer offers for a single message's template. */
    public static TreeNode singleMessageFieldTree(String entity) {
        IEarlyWarnDataSource dataSource = plugin(entity, "dataSource");
        return dataSource.getSingleMessageFieldTree(entity);
    }

    /** The filter columns that the schedule designer offers for the condition. */
    public static List<Map<String, Object>> commonFilterColumns(String entity) {
        IEarlyWarnDataSource dataSource = plugin(entity, "dataSource");
        return dataSource.getCommonFilterColumns(entity);
    }

    private static <T> T plugin(String entity, String kind) {
        String className = FormMeta.load(entity).section("earlyWarn").getString(kind);
        if (className == null) {
            return null;
        }
        return Host.newPlugin(className);
    }
}
