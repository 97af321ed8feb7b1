// Stand-in for the host platform's form designs: reads src/main/resources/metadata/<formId>.json.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Keys: entity, name, plugins, listPlugins, reportPlugin, printPlugins, printDataSources (custom print data
 * sources), opPlugins (operation plug-ins), earlyWarn (early-warning plug-ins), operations (key to type), items
 * (Id, Name), fields (field to referenced entity), entries (entry to its fields), subEntries (sub-entry to its
 * entry), subEntryRows (sub-entry to the rows a new row of its entry brings), localeFields, dateFields,
 * captions, controls (key to control class), tabs, tips, columns (key, items), filters (field, ref, default),
 * initFilter, listFilter (field to value of the list's own records), table (the stored entity that a bill form
 * extends), defaults (field to value of a new bill), toolbar (item to operation), clickOperations (button to
 * operation), operationEntries (operation to its entry), validations (operation to a condition on its rows),
 * baseData (the entity is base data, opened with a base show parameter), orgField (the entity's org field, on
 * which its lists apply the user's org grants and in which a new bill takes the user's current org).
 */
public final class FormMeta {

    private final String id;

    private final JSONObject json;

    private FormMeta(String id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    /** A form without a metadata file has no plug-ins and edits an entity of its own id. */
    public static FormMeta load(String id) {
        try (InputStream in = FormMeta.class.getResourceAsStream("/metadata/" + id + ".json")) {
            if (in == null) {
                return new FormMeta(id, new JSONObject());
            }
            String text = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            return new FormMeta(id, JSON.parseObject(text));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getId() {
        return id;
    }

    public String getEntity() {
        return json.getString("entity") == null ? id : json.getString("entity");
    }

    public String getName() {
        return json.getString("name") == null ? id : json.getString("name");
    }

    public List<String> getPlugins(boolean list) {
        JSONArray plugins = json.getJSONArray(list ? "listPlugins" : "plugins");
        return plugins == null ? new ArrayList<>() : plugins.toJavaList(String.class);
    }

    public JSONObject section(String key) {
        JSONObject section = json.getJSONObject(key);
        return section == null ? new JSONObject() : section;
    }

    public JSONArray array(String key) {
        JSONArray array = json.getJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    public boolean flag(String key) {
        return json.getBooleanValue(key);
    }

    /** The entry a field belongs to, or null for a header field. */
    public String entryOf(String field) {
        for (String entry : section("entries").keySet()) {
            if (section("entries").getJSONArray(entry).contains(field)) {
                return entry;
            }
        }
        return null;
    }

    /** The stored entity whose table the form's data lives in: the entity it extends, else its own. */
    public String getTable() {
        return json.getString("table") == null ? getEntity() : json.getString("table");
    }

    public String string(String key) {
        return json.getString(key);
    }
}
