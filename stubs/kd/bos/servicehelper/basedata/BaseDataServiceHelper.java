// Stand-in for the host platform's BaseDataServiceHelper: which base data the given orgs may use.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** The base data of the entity created by one of the orgs. */
    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean includeSub) {
        return new QFilter("createorg.id", "in", orgIds);
    }
}
