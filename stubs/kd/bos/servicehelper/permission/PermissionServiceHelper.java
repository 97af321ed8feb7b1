// Stand-in for the host platform's permission service: answers from grants held in the store, all granted where none is set.
package kd.bos.servicehelper.permission;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * Grants: perm_grant rows (user, entity, permitem, allow) decide a right, and perm_orggrant rows (user, org)
 * limit the orgs a user may see; with no such row, the right is held and every org is visible.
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
        List<Long> orgs = Store.query(ORG_GRANT, Arrays.asList(new QFilter("user", "=", userId)), "org").stream()
                .map(grant -> grant.getLong("org")).collect(Collectors.toList());
        return new HasPermOrgResult(orgs.isEmpty(), orgs);
    }
}
