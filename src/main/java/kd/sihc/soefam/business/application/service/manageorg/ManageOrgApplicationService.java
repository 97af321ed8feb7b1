package kd.sihc.soefam.business.application.service.manageorg;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sihc.soefam.common.constants.manageorg.ManageOrgConstants;
import kd.sihc.soefam.common.utils.PermissionUtils;

/**
 * Management units and the ranges they look after.
 */
public class ManageOrgApplicationService {

    /**
     * The managing organisations of the enabled management ranges (soefam_manorgrange) whose control class is
     * the given type ("2": every class), limited to the orgs the current user holds permission in.
     *
     * @param queType   control class of the ranges: "0", "1", or "2" for all
     * @param entityNum the form the user works on
     * @return ids of the managing organisations
     */
    public List<Long> getManageOrgInfo(String queType, String entityNum) {
        QFilter filter = new QFilter("enable", "=", "1");
        if (!"2".equals(queType)) {
            filter.and("controlclass", "=", queType);
        }
        HasPermOrgResult permOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        return QueryServiceHelper.query("soefam_manorgrange", "manageorg.id", filter.toArray()).stream()
                .map(range -> range.getLong("manageorg.id"))
                .filter(id -> id != 0L && (permOrgs.hasAllOrgPerm() || permOrgs.getHasPermOrgs().contains(id)))
                .distinct().collect(Collectors.toList());
    }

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
