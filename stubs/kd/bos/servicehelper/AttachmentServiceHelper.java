// Stand-in for the host platform's AttachmentServiceHelper: attachments are bos_attachment objects in the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {

    public static final String ENTITY = "bos_attachment";

    /** The attachments of a bill's attachment panel, oldest first, as uid, name, url and size. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        List<QFilter> filters = Arrays.asList(new QFilter("formid", "=", formId),
                new QFilter("interid", "=", String.valueOf(pkId)), new QFilter("attachkey", "=", attachKey));
        for (DynamicObject row : Store.query(ENTITY, filters, "id")) {
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("uid", row.getPkValue());
            attachment.put("name", row.getString("name"));
            attachment.put("url", row.getString("url"));
            attachment.put("size", row.getLong("size"));
            attachment.put("description", row.getString("description"));
            attachments.add(attachment);
        }
        return attachments;
    }

    /** Gives the attachment of that uid a description. */
    public static void mark(String uid, String description) {
        DynamicObject attachment = Store.load(ENTITY, uid);
        if (attachment != null) {
            attachment.set("description", description);
            Store.save(attachment);
        }
    }

    /** Removes the attachment of that uid from a bill's form. */
    public static void remove(String formId, Object pkId, Object uid) {
        DynamicObject attachment = Store.load(ENTITY, uid);
        if (attachment != null && formId.equals(attachment.getString("formid"))
                && String.valueOf(pkId).equals(attachment.getString("interid"))) {
            Store.delete(ENTITY, uid);
        }
    }

    /** Binds attachments (uid, name, url, size, description) to a bill's attachment panel. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = Store.newObject(ENTITY);
            attachment.forEach((key, value) -> row.set("uid".equals(key) ? "id" : key, value));
            row.set("formid", formId);
            row.set("interid", String.valueOf(pkId));
            row.set("attachkey", attachKey);
            Store.save(row);
        }
    }
}
