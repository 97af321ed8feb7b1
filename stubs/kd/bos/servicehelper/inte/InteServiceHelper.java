// Stand-in for the host platform's internationalisation service: a user's formats, held in the store (inte_userformat).
package kd.bos.servicehelper.inte;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class InteServiceHelper {

    public static final String USER_FORMAT = "inte_userformat";

    /** The user's date format (inte_userformat rows: user, dateformat), or null where none is set. */
    public static String getDateFormat(long userId) {
        List<DynamicObject> formats = Store.query(USER_FORMAT, Collections.singletonList(new QFilter("user", "=", userId)), null);
        return formats.isEmpty() ? null : formats.get(0).getString("dateformat");
    }
}
