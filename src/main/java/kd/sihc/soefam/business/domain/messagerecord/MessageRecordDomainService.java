package kd.sihc.soefam.business.domain.messagerecord;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The records of the reminder messages sent (soefam_reminderrecord).
 */
public class MessageRecordDomainService {

    public static final String REMINDER_RECORD = "soefam_reminderrecord";

    /**
     * The reminder records sent about the business object (a certificate) of the id.
     */
    public DynamicObject[] getDynamicObjects(Long bizObjId) {
        return new HRBaseServiceHelper(REMINDER_RECORD).query(new QFilter("bizobj", "=", bizObjId).toArray());
    }
}
