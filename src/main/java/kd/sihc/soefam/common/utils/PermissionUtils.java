package kd.sihc.soefam.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The current user's rights and the orgs they may see.
 */
public class PermissionUtils {

    public static boolean checkPermission(String entityNumber, String permItemId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), entityNumber, permItemId);
    }

    /**
     * A filter of the given org field on the orgs the user may see, or null when the user sees every org.
     */
    public static QFilter getUserHasPermOrgs(String entityNumber, String orgField) {
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        return result.hasAllOrgPerm() ? null : new QFilter(orgField, "in", result.getHasPermOrgs());
    }

    /**
     * The current user's data rule on the entity as a filter, or null when no rule limits it.
     */
    public static QFilter getPermissionQFilter(String entityNumber) {
        return PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(), entityNumber);
    }

    /**
     * The data rule as a filter of the user (params[0]) on the entity (params[2]), asked for the app (params[1])
     * and the permission item (params[3]); null when no rule limits it.
     */
    public static QFilter getPermissionQFilter(Object[] params) {
        return PermissionServiceHelper.getDataRule(((Number) params[0]).longValue(), (String) params[2]);
    }
}
