package kd.sihc.soefam.business.application.service.manageorg;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sihc.soefam.common.constants.manageorg.ManageOrgConstants;
import kd.sihc.soefam.common.utils.PermissionUtils;

/**
 * Management units and the ranges they look after.
 */
public class ManageOrgApplicationService {

    /**
     * The usable management units: those of the audited and enabled management ranges of the control class
     * (queType "0" or "1"; "2" for every class), among the orgs the user may see on the entity.
     */
    public List<Long> getUsableManageOrgInfo(String queType, String entityNum) {
        QFilter filter = new QFilter("status", "=", "C").and(new QFilter("enable", "=", "1"));
        if (!ManageOrgConstants.CONTROL_CLASS_ALL.equals(queType)) {
            filter.and(new QFilter("controlclass", "=", queType));
        }
        filter.and(PermissionUtils.getUserHasPermOrgs(entityNum, "manageorg.id"));
        return QueryServiceHelper.query(ManageOrgConstants.MANORGRANGE, "manageorg.id", filter.toArray()).stream()
            .map(range -> range.getLong("manageorg.id")).distinct().collect(Collectors.toList());
    }
}
