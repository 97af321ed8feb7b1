/*
 * Loads every filing person type, with only its id and name, through one static call that keeps no
 * state.
 */
package kd.sihc.soefam.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sihc.soefam.common.constants.filingsperson.FilPersonListConstants;

/**
 * Queries on the filing person types.
 */
public class RecPersonTypeQueryService {

    /**
     * 所有备案人员类别
     */
    public static DynamicObject[] getAllRecPersonType() {
        // An empty filter array sets no condition, so all types are loaded, ordered by id.
        return BusinessDataServiceHelper.load(FilPersonListConstants.RECPERSONTYPE, "id,name", new QFilter[0], "id");
    }
}
