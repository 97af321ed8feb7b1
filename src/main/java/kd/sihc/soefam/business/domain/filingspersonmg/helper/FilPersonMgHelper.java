/*
 * Loads filing person records: init binds a helper to the filing person management entity, and
 * query hands the selected fields and filters to the platform loader for that entity.
 */
package kd.sihc.soefam.business.domain.filingspersonmg.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sihc.soefam.common.constants.filingsperson.FilPersonListConstants;

/**
 * Data access to the filing person records.
 */
public class FilPersonMgHelper {

    private final String entityName;

    private FilPersonMgHelper(String entityName) {
        this.entityName = entityName;
    }

    public static FilPersonMgHelper init() {
        return new FilPersonMgHelper(FilPersonListConstants.FILPERMANAGE);
    }

    /**
     * Returns full data objects of the bound entity that carry only the listed fields.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters);
    }
}
