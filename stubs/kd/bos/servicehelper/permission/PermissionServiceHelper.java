// Stand-in for the host platform's permission service: answers from grants held in the store, all granted where none is set.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * Grants: perm_grant rows (user, entity, permitem, allow) decide a right, and perm_orggrant rows (user, org, and
 * optionally the entity they are for) limit the orgs a user may see; with no such row, the right is held and every
 * org is visible. perm_datarule rows (user, entity, property, value) limit the rows of an entity the user may see to
 * those whose property holds one of the values.
 */
public class PermissionServiceHelper {

    public static final String GRANT = "perm_grant";

    public static final String ORG_GRANT = "perm_orggrant";

    public static boolean checkPermission(long userId, String entityNumber, String permItemId) {
        List<DynamicObject> grants = Store.query(GRANT, Arrays.asList(new QFilter("user", "=", userId),
                new QFilter("entity", "=", entityNumber), new QFilter("permitem", "=", permItemId)), null);
        return grants.isEmpty() || grants.get(0).getBoolean("allow");
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeSub) {
        return orgs(userId, grant -> true);
    }

    /** The orgs where the user holds the right on the entity: org grants of that entity or of none; all where none is set. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return orgs(userId, grant -> grant.getString("entity") == null || entityNum.equals(grant.getString("entity")));
    }

    /** The orgs of the user's org grants that pass the test; every org where none does. */
    private static HasPermOrgResult orgs(long userId, java.util.function.Predicate<DynamicObject> grants) {
        List<Long> orgs = Store.query(ORG_GRANT, Arrays.asList(new QFilter("user", "=", userId)), "org").stream()
                .filter(grants).map(grant -> grant.getLong("org")).collect(Collectors.toList());
        return new HasPermOrgResult(orgs.isEmpty(), orgs);
    }

    /** The user's data rule on the entity: each property in its granted values; null without a rule. */
    public static QFilter getDataRule(long userId, String entityNumber) {
        Map<String, List<Object>> values = new LinkedHashMap<>();
        Store.query(DATA_RULE, Arrays.asList(new QFilter("user", "=", userId), new QFilter("entity", "=", entityNumber)), null)
                .forEach(rule -> values.computeIfAbsent(rule.getString("property"), k -> new ArrayList<>()).add(rule.get("value")));
        QFilter filter = null;
        for (Map.Entry<String, List<Object>> rule : values.entrySet()) {
            QFilter next = new QFilter(rule.getKey(), "in", rule.getValue());
            filter = filter == null ? next : filter.and(next);
        }
        return filter;
    }

    public static final String DATA_RULE = "perm_datarule";
}
