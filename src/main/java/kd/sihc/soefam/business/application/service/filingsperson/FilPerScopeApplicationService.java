package kd.sihc.soefam.business.application.service.filingsperson;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The HR data of the persons in the filing scope.
 */
public class FilPerScopeApplicationService {

    private static final HRBaseServiceHelper PERSON_PROP_HELPER = new HRBaseServiceHelper("hrpi_pernontsprop");

    /**
     * The persons' base records (hrpi_pernontsprop: person, gender, birthday...), one a person.
     */
    public static DynamicObject[] listPersonInfoDys(List<Long> personIds) {
        // An empty id list queries with an empty "in" set. All fields of each record are loaded.
        return PERSON_PROP_HELPER.loadDynamicObjectArray(new QFilter("person.id", "in", personIds).toArray());
    }
}
