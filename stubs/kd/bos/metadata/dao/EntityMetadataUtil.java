// Stand-in for the host platform's EntityMetadataUtil: a form's design tree from its metadata (kd.bos.host.FormMeta).
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.FormMeta;

public class EntityMetadataUtil {

    /** The form's tree: "Items" holds each element of the metadata's items as a map of its Id and Name. */
    public static Map<String, Object> getBillFieldTreeByNumber(String number) {
        List<HashMap<String, String>> items = new ArrayList<>();
        for (Object item : FormMeta.load(number).array("items")) {
            HashMap<String, String> element = new HashMap<>();
            element.put("Id", ((JSONObject) item).getString("Id"));
            element.put("Name", ((JSONObject) item).getString("Name"));
            items.add(element);
        }
        Map<String, Object> tree = new HashMap<>();
        tree.put("Id", number);
        tree.put("Items", items);
        return tree;
    }
}
