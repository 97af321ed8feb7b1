/*
 * Builds early-warning message text for one data row. Each dotted field path is resolved against
 * the row, and the results are substituted into a template expression. getSingleMessage splits
 * every field on dots and hands the segments to the recursive getValue. getValue walks into nested
 * objects and flattens collections into values joined with "、". The resulting field-to-text map
 * then serves as the name lookup for StringTemplateParser. Merged messages are not produced.
 */
package kd.sihc.soefam.formplugin.web.earlywarn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.kit.StringTemplateParser;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnMessageCompiler;
import kd.sihc.soefam.common.constants.certificate.CertificateConstants;

public class ProutbapplyMessageCompiler implements IEarlyWarnMessageCompiler, CertificateConstants {

    @Override
    public String getSingleMessage(String expression, List<String> fields,
                                   DynamicObject data, EarlyWarnContext context) {
        // A null template or a null row yields an empty message.
        if (expression == null || data == null) {
            return "";
        }
        Map<String, String> map = new HashMap<>(0);
        for (String field : fields) {
            String value = "";
            String[] arr = StringUtil.split(field, ".");
            Object objValue = getValue(data, arr);
            // Null results are stored as empty text, so every listed field has a non-null entry in
            // the map.
            value = objValue == null ? "" : objValue.toString();
            map.put(field, value);
        }
        StringTemplateParser parser = new StringTemplateParser();
        // The parser calls back into the map for each placeholder name; a name that is not in
        // fields looks up to null.
        return parser.parse(expression, name-> map.get(name));
    }

    /**
     * Resolves a path such as [a, b, c]. A reference object at "a" recurses with [b, c]. An entry
     * collection at "a" reads "b.c" from every row and joins the values. A plain value is returned
     * through toSafeString. An empty path gives "".
     */
    private String getValue(DynamicObject data, String[] arr) {
        if (null == arr || 0 == arr.length) {
            return "";
        }
        Object obj = data.get(arr[0]);
        if (obj instanceof DynamicObject) {
            // copyOfRange drops the first segment, so recursion ends when the path is used up or a
            // non-object value is reached.
            return getValue((DynamicObject) obj, Arrays.copyOfRange(arr, 1, arr.length));
        } else if (obj instanceof DynamicObjectCollection) {
            StringJoiner nameString = new StringJoiner("、");
            for (DynamicObject dynamicObject : (DynamicObjectCollection) obj) {
                StringJoiner nameMontage = new StringJoiner(".");
                // Segments from index 1 onward are rejoined with dots; for example, path [entry,
                // person, name] reads "person.name" from each row.
                for (int count = 1; count < arr.length; count++) {
                    nameMontage.add(arr[count]);
                }
                String name = dynamicObject.getString(nameMontage.toString());
                nameString.add(name);
            }
            return nameString.toString();
        } else if (obj instanceof ArrayList) {
            StringJoiner nameString = new StringJoiner("、");
            for (DynamicObject dynamicObject : (ArrayList<DynamicObject>)obj) {
                String name = dynamicObject.getString(arr[1]);
                nameString.add(name);
            }
            return nameString.toString();
        } else {
            return StringUtil.toSafeString(obj);
        }
    }

    /**
     * Merging several rows into one message is not supported; the result is always empty.
     */
    @Override
    public String getMergeMessage(String expression, List<String> fields, EarlyWarnContext context) {
        return "";
    }
}
