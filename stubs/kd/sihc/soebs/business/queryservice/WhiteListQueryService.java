// Stand-in for the base-service app's WhiteListQueryService: the white list of persons, from the store.
package kd.sihc.soebs.business.queryservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WhiteListQueryService {

    /** The ids of the persons on the white list (soebs_whitelist: person). */
    public List<Long> getWhiteListPerson() {
        List<Long> personIds = new ArrayList<>();
        for (DynamicObject entry : BusinessDataServiceHelper.load("soebs_whitelist", "person", new QFilter[0])) {
            personIds.add(DynamicObject.toLong(entry.get("person")));
        }
        return personIds;
    }
}
