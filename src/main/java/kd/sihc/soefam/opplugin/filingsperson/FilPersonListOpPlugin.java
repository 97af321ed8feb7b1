/*
 * Runs inside the operation's transaction for the selected filing person records. It gathers their
 * ids and passes the whole list to one call of the shared application service, chosen by the
 * operation key, so each handled key acts on every selected record at once. Any other key does
 * nothing.
 */
package kd.sihc.soefam.opplugin.filingsperson;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.sihc.soefam.business.application.service.filingsperson.FilPersonApplicationService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.filingsperson.FilPersonListConstants;

/**
 * The operations of the pending-entry and pending-exit lists on the selected filing person records.
 */
public class FilPersonListOpPlugin extends AbstractOperationServicePlugIn implements FilPersonListConstants {

    /**
     * One service instance is looked up once and shared by every operation this plugin runs.
     */
    private static final FilPersonApplicationService FIL_PERSON_APPLICATION_SERVICE =
        ServiceFactory.getService(FilPersonApplicationService.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Ids are read for every operation key, including keys that fall to the default branch. An
        // empty selection still reaches the service as an empty list.
        List<Long> ids = Arrays.stream(e.getDataEntities()).map(data -> data.getLong("id")).collect(Collectors.toList());
        switch (e.getOperationKey()) {
            // 忽略待进入的人员
            case "ignore":
                FIL_PERSON_APPLICATION_SERVICE.deleteFilPersons(ids);
                break;
            // 忽略待退出的人员：仍为备案人员
            case "exitignore":
                // The records are kept and switched back to the filed list type from the constants
                // interface, rather than deleted as on the pending-entry list.
                FIL_PERSON_APPLICATION_SERVICE.changeListType(ids, LIST_TYPE_FILED);
                break;
            // 审核生效：成为备案人员
            case "auditeff":
                FIL_PERSON_APPLICATION_SERVICE.auditEffect(ids);
                break;
            // 审核失效：退出备案人员
            case "auditloseeff":
                FIL_PERSON_APPLICATION_SERVICE.auditLoseEffect(ids);
                break;
            default:
                break;
        }
    }
}
