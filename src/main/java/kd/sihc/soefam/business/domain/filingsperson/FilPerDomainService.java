/*
 * Collects the management-organisation ids that filing-library records already use.
 */
package kd.sihc.soefam.business.domain.filingsperson;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sihc.soefam.common.constants.filingsperson.FilPersonListConstants;

/**
 * Rules on the filing library (soefam_filpermanage).
 */
public class FilPerDomainService {

    /**
     * 备案库已使用的管理组织
     */
    public List<Long> getUsedManageOrgIdList() {
        // Rows with an empty manageorg are filtered out in the query. distinct() turns many
        // records under one organisation into a single id, in first-seen order.
        return QueryServiceHelper.query(FilPersonListConstants.FILPERMANAGE, "manageorg.id",
                new QFilter("manageorg", "is not null", null).toArray()).stream()
            .map(row -> row.getLong("manageorg.id")).distinct().collect(Collectors.toList());
    }
}
