package kd.sihc.soefam.opplugin.certificate;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.domain.certificate.CertificateLendDomainService;
import kd.sihc.soefam.business.domain.certificate.CertificateReturnDomainService;
import kd.sihc.soefam.common.enums.CertManageStatusEnum;

/**
 * The confirm operation of the lend-out, end-of-custody and return boxes: registers each row's certificate (its
 * pending registration for the row's application, else a new one) and hands the registrations' ids to the box in the
 * operation option.
 */
public class CertificateRegBoxOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (!"confirm".equals(e.getOperationKey())) {
            return;
        }
        for (DynamicObject box : e.getDataEntities()) {
            switch (box.getDataEntityType().getName()) {
                // 登记借出：证照转为待归还
                case "soefam_certlentoutregbox":
                    register(box, CertificateLendDomainService.LENT_OUT_REG, "1", "taskIds",
                            CertManageStatusEnum.STATUS_TORETURN, "lenddate", "receiver");
                    break;
                // 登记终止借出
                case "soefam_certoverregbox":
                    register(box, CertificateLendDomainService.LENT_OUT_REG, "2", "taskIds", null);
                    break;
                // 登记归还：证照转为保管
                case "soefam_certreturnregbox":
                    register(box, CertificateReturnDomainService.RETURN_REG, "1", "taskIdList",
                            CertManageStatusEnum.STATUS_SAVE, "returndate", "goabroad");
                    break;
                default:
                    break;
            }
        }
    }

    private void register(DynamicObject box, String regEntity, String registerState, String taskIdsName,
                          CertManageStatusEnum manageStatus, String... fields) {
        List<Long> taskIds = new ArrayList<>();
        for (DynamicObject row : box.getDynamicObjectCollection("entryentity")) {
            long certId = row.getLong("certificateentity.id");
            QFilter pending = new QFilter("certificate", "=", certId).and(new QFilter("faid", "=", row.getLong("faid")))
                    .and(new QFilter("registerstate", "=", "0"));
            DynamicObject reg = Arrays.stream(new HRBaseServiceHelper(regEntity).loadDynamicObjectArray(pending.toArray())).findFirst()
                    .orElseGet(() -> BusinessDataServiceHelper.newDynamicObject(regEntity));
            // The certificate's earlier registrations are no longer its latest.
            DynamicObject[] latest = BusinessDataServiceHelper.load(regEntity, "latestrecord",
                    new QFilter("certificate", "=", certId).and(new QFilter("latestrecord", "=", "1")).toArray());
            Arrays.stream(latest).forEach(old -> old.set("latestrecord", "0"));
            SaveServiceHelper.save(latest);
            reg.set("certificate", BusinessDataServiceHelper.loadSingle(certId, "soefam_certificate"));
            reg.set("faid", row.get("faid"));
            reg.set("registerstate", registerState);
            reg.set("latestrecord", "1");
            reg.set("remark", row.get("remark"));
            reg.set("modifier", BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"));
            reg.set("modifytime", new Date());
            Arrays.stream(fields).forEach(field -> reg.set(field, row.get(field)));
            SaveServiceHelper.save(new DynamicObject[]{reg});
            taskIds.add(reg.getLong("id"));
            if (manageStatus != null) {
                DynamicObject certificate = reg.getDynamicObject("certificate");
                certificate.set("managestatus", manageStatus.getKey());
                SaveServiceHelper.save(new DynamicObject[]{certificate});
            }
        }
        getOption().setVariableValue(taskIdsName, JSON.toJSONString(taskIds));
    }
}
