package kd.sihc.soefam.business.formservice.print;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Data of the custom print data sources of the applications.
 */
public class PrintPageDataService {

    /**
     * The workflow's approval comments of the bills.
     */
    private static final String APPROVAL_RECORD = "wf_hicomment";

    /**
     * These names are both the select list and the row keys, so each must be a field of
     * wf_hicomment and is copied under the same name.
     */
    private static final String[] RECORD_FIELDS = {"activityname", "assignee", "result", "message", "time"};

    /**
     * The bill's approval records, oldest first, as the rows of the collection field "auditrecords"; null when
     * it has none.
     */
    public DataRowSet getDataRowSet(Long applyId) {
        // The business key is compared as text, so the id is passed as its decimal string.
        QFilter filter = new QFilter("businesskey", "=", String.valueOf(applyId));
        CollectionField records = new CollectionField();
        for (DynamicObject record : QueryServiceHelper.query(APPROVAL_RECORD, String.join(",", RECORD_FIELDS),
                new QFilter[]{filter}, "time")) {
            DataRowSet row = new DataRowSet();
            for (String field : RECORD_FIELDS) {
                row.put(field, new TextField(record.get(field)));
            }
            records.getRows().add(row);
        }
        // No approval record gives null rather than a set with an empty collection.
        if (records.getRows().isEmpty()) {
            return null;
        }
        DataRowSet dataRowSet = new DataRowSet();
        dataRowSet.put("auditrecords", records);
        return dataRowSet;
    }
}
