// Stand-in for the host platform's code rule service: bos_coderule rows (entity, prefix, length, serial) in the store
// hand out numbers; numbers given back are kept in bos_coderule_recycle and handed out first.
package kd.bos.servicehelper.coderule;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {

    public static final String RULE = "bos_coderule";

    public static final String RECYCLE = "bos_coderule_recycle";

    /** The next number of the entity's rule, or null where the entity has no rule. */
    public static synchronized String getNumber(String entityNumber, DynamicObject data, String orgId) {
        List<DynamicObject> recycled = Store.query(RECYCLE, Arrays.asList(new QFilter("entity", "=", entityNumber)), "number");
        if (!recycled.isEmpty()) {
            Store.delete(RECYCLE, recycled.get(0).getPkValue());
            return recycled.get(0).getString("number");
        }
        List<DynamicObject> rules = Store.query(RULE, Arrays.asList(new QFilter("entity", "=", entityNumber)), null);
        if (rules.isEmpty()) {
            return null;
        }
        DynamicObject rule = rules.get(0);
        long serial = Math.max(rule.getLong("serial"), 1L);
        rule.set("serial", serial + 1);
        Store.save(rule);
        String digits = String.valueOf(serial);
        StringBuilder number = new StringBuilder(rule.getString("prefix") == null ? "" : rule.getString("prefix"));
        for (int i = digits.length(); i < rule.getInt("length"); i++) {
            number.append('0');
        }
        return number.append(digits).toString();
    }

    /** Gives a number back to the entity's rule. */
    public static synchronized boolean recycleNumber(String entityNumber, DynamicObject data, String orgId, String number) {
        if (number == null || number.isEmpty()) {
            return false;
        }
        DynamicObject row = Store.newObject(RECYCLE);
        row.set("entity", entityNumber);
        row.set("number", number);
        Store.save(row);
        return true;
    }
}
