// Stand-in for the host platform's MutexHelper: data locks are bos_datamutex rows in the store, held by a page.
package kd.bos.form.operate;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DeleteServiceHelper;

public class MutexHelper {

    /** Rows: entitykey, dataobjid, operationkey, client, user, pageid. */
    public static final String ENTITY = "bos_datamutex";

    /** Releases every lock that the form's page holds. */
    public static void release(IFormView view) {
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("pageid", "=", view.getPageId())});
    }
}
