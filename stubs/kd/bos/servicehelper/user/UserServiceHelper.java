// Stand-in for the host platform's UserServiceHelper.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The values of the user (bos_user) of the id; empty where there is no such user. */
    public static java.util.Map<String, Object> getUserInfoByID(long userId) {
        kd.bos.dataentity.entity.DynamicObject user = kd.bos.host.Store.load("bos_user", userId);
        return user == null ? new java.util.HashMap<>() : new java.util.HashMap<>(user.toMap());
    }
}
