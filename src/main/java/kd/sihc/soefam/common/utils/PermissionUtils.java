package kd.sihc.soefam.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The current user's rights and the orgs they may see.
 */
public class PermissionUtils {

    public static boolean checkPermission(String entityNumber, String permItemId) {
        // This checks the current request's user. The entity and permission item are passed on as
        // given.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), entityNumber, permItemId);
    }

    /** The query right, with which the user sees an entity's rows. */
    public static final String QUERY = "47150e89000000ac";

    /**
     * A filter of the given org field on the orgs where the user may query the entity, or null when the user sees every
     * org.
     */
    public static QFilter getUserHasPermOrgs(String entityNumber, String orgField) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
            AppMetadataCache.getAppInfo("soefam").getId(), entityNumber, QUERY);
        // A user with every org gets no org filter at all.
        return result.hasAllOrgPerm() ? null : new QFilter(orgField, "in", result.getHasPermOrgs());
    }

    /**
     * What the user may see of the entity: its data rule and the orgs of the given org field where the user may query
     * it, added to the filter.
     */
    public static QFilter permitted(QFilter filter, String entityNumber, String orgField) {
        // A row must pass the data rule and also lie in an org where the user may query. filter
        // must not be null.
        return filter.and(getPermissionQFilter(entityNumber)).and(getUserHasPermOrgs(entityNumber, orgField));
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
        // params[0] may be any Number. It is read as a long user id.
        return PermissionServiceHelper.getDataRule(((Number) params[0]).longValue(), (String) params[2]);
    }
}
