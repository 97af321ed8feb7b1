package kd.sihc.soefam.opplugin.certificate;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sihc.soefam.business.domain.certificate.CertificateInRegDomainService;
import kd.sihc.soefam.business.domain.certificate.CertificateLendDomainService;
import kd.sihc.soefam.business.domain.certificate.CertificateReturnDomainService;
import kd.sihc.soefam.common.enums.CertManageStatusEnum;
import kd.sihc.soefam.common.enums.CertStockStatusEnum;

/**
 * The confirm operation of the lend-out, end-of-custody and return boxes: registers each row's certificate (its
 * pending registration for the row's application, else a new one) and hands the registrations' ids to the box in the
 * operation option. The confirm of the stock registration boxes (in, not in, replacement, out) registers each row and
 * sets the certificate's stock status and details; the confirm of a registration's view writes its edit back.
 */
public class CertificateRegBoxOpPlugin extends AbstractOperationServicePlugIn {

    private static final String REPLACE_REG = "soefam_certreplacereg";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only the confirm operation registers. Other operations pass through untouched.
        if (!"confirm".equals(e.getOperationKey())) {
            return;
        }
        for (DynamicObject box : e.getDataEntities()) {
            // The box's entity name picks the registration entity, the state or status it sets,
            // and the row fields it copies.
            switch (box.getDataEntityType().getName()) {
                // 登记借出：证照转为待归还
                case "soefam_certlentoutregbox":
                    // Fields after the status are row fields, copied to the registration under the
                    // same names.
                    register(box, CertificateLendDomainService.LENT_OUT_REG, "1", "taskIds",
                            CertManageStatusEnum.STATUS_TORETURN, "lenddate", "receiver");
                    break;
                // 登记终止借出
                case "soefam_certoverregbox":
                    // No manage status is given, so ending a lending leaves the certificate's
                    // manage status as it was.
                    register(box, CertificateLendDomainService.LENT_OUT_REG, "2", "taskIds", null);
                    break;
                // 登记归还：证照转为保管
                case "soefam_certreturnregbox":
                    register(box, CertificateReturnDomainService.RETURN_REG, "1", "taskIdList",
                            CertManageStatusEnum.STATUS_SAVE, "returndate", "goabroad");
                    break;
                // 登记入库：证照转为在库，证照信息取自分录
                case "soefam_certinregbox":
                    registerStock(box, CertificateInRegDomainService.CERT_IN_REG, CertStockStatusEnum.STATUS_IN,
                            "storagedate", "storagelocation");
                    break;
                // 登记未入库
                case "soefam_certnotinregbox":
                    registerStock(box, "soefam_certnotinreg", CertStockStatusEnum.STATUS_NOTIN, "nostorereason");
                    break;
                // 登记换领：旧证照信息失效，新证照信息生效
                case "soefam_certreplaceregbox":
                    // No stock status is given. A replacement changes the certificate's
                    // information, not its stock status.
                    registerStock(box, REPLACE_REG, null, "replacedate");
                    break;
                // 登记出库：证照转为已出库
                case "soefam_certoutregbox":
                    registerStock(box, "soefam_certoutreg", CertStockStatusEnum.STATUS_OUT, "outdate", "outreason", "receiver");
                    break;
                // 登记查看：编辑写回登记记录
                case "soefam_certinregview":
                    // Pairs are view field, then registration field: the view's regdate goes to
                    // the registration's storagedate.
                    edit(box, CertificateInRegDomainService.CERT_IN_REG, "regdate", "storagedate");
                    break;
                case "soefam_certnotinregview":
                    edit(box, "soefam_certnotinreg", "regreason", "nostorereason");
                    break;
                case "soefam_certreplaceregview":
                    edit(box, REPLACE_REG);
                    break;
                case "soefam_certoutregview":
                    edit(box, "soefam_certoutreg");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * registerState goes onto each registration. taskIdsName is the option variable under which
     * the ids are handed back.
     */
    private void register(DynamicObject box, String regEntity, String registerState, String taskIdsName,
                          CertManageStatusEnum manageStatus, String... fields) {
        List<Long> taskIds = new ArrayList<>();
        for (DynamicObject row : box.getDynamicObjectCollection("entryentity")) {
            long certId = row.getLong("certificateentity.id");
            // A pending registration has the same certificate and application and is still in
            // state 0. It is reused, so the application keeps one registration.
            QFilter pending = new QFilter("certificate", "=", certId).and(new QFilter("faid", "=", row.getLong("faid")))
                    .and(new QFilter("registerstate", "=", "0"));
            // If several are pending, the first is taken. If none is, a new registration is made.
            DynamicObject reg = Arrays.stream(new HRBaseServiceHelper(regEntity).loadDynamicObjectArray(pending.toArray())).findFirst()
                    .orElseGet(() -> BusinessDataServiceHelper.newDynamicObject(regEntity));
            write(reg, certId, row, fields);
            reg.set("faid", row.get("faid"));
            reg.set("registerstate", registerState);
            // Each row is saved at once, so the next row's latest-record lookup already sees it.
            SaveServiceHelper.save(new DynamicObject[]{reg});
            taskIds.add(reg.getLong("id"));
            if (manageStatus != null) {
                // This is the certificate set by write, so its manage status follows the
                // registration just saved.
                DynamicObject certificate = reg.getDynamicObject("certificate");
                certificate.set("managestatus", manageStatus.getKey());
                SaveServiceHelper.save(new DynamicObject[]{certificate});
            }
        }
        // This is a JSON array of the registration ids in row order. An empty box gives an empty
        // array.
        getOption().setVariableValue(taskIdsName, JSON.toJSONString(taskIds));
    }

    /**
     * Sets the registration of the row's certificate as its latest (earlier ones no longer), with the row's remark and
     * fields, and its modifier and modification time.
     */
    private void write(DynamicObject reg, long certId, DynamicObject row, String... fields) {
        // Only latestrecord is loaded, since only it is changed and saved back.
        DynamicObject[] latest = BusinessDataServiceHelper.load(reg.getDataEntityType().getName(), "latestrecord",
                new QFilter("certificate", "=", certId).and(new QFilter("latestrecord", "=", "1")).toArray());
        Arrays.stream(latest).forEach(old -> old.set("latestrecord", "0"));
        // The old records are cleared before this one is marked, so a certificate keeps one latest
        // record in this entity.
        SaveServiceHelper.save(latest);
        reg.set("certificate", BusinessDataServiceHelper.loadSingle(certId, "soefam_certificate"));
        reg.set("latestrecord", "1");
        reg.set("remark", row.get("remark"));
        // Each named field is copied under the same key, so box rows and registrations must share
        // these field names.
        Arrays.stream(fields).forEach(field -> reg.set(field, row.get(field)));
        stamp(reg);
    }

    /**
     * The modifier is the request's current user, loaded as a bos_user.
     */
    private static void stamp(DynamicObject reg) {
        reg.set("modifier", BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"));
        reg.set("modifytime", new Date());
    }

    /**
     * Registers each row's certificate anew and sets its stock status (unchanged where none is given); a stock-in
     * takes the row's certificate information, storage place and file number, a replacement makes the certificate's
     * information no longer effective and gives it the row's new one.
     */
    private void registerStock(DynamicObject box, String regEntity, CertStockStatusEnum stockStatus, String... fields) {
        for (DynamicObject row : box.getDynamicObjectCollection("entryentity")) {
            DynamicObject reg = BusinessDataServiceHelper.newDynamicObject(regEntity);
            write(reg, row.getLong("certificateentity.id"), row, fields);
            // A new stock registration gets the same creation and modification time.
            reg.set("createtime", reg.get("modifytime"));
            DynamicObject certificate = reg.getDynamicObject("certificate");
            if (CertificateInRegDomainService.CERT_IN_REG.equals(regEntity)) {
                certificate.set("storageplace", row.get("storagelocation"));
                certificate.set("onfilenum", row.get("onfilenum"));
                // Stock-in updates the certificate's existing information, or creates it when
                // there is none, with the row's certnumber.
                certificate.set("certinfo", certInfo(certificate.getDynamicObject("certinfo"), certificate.getPkValue(), row, "certnumber"));
            } else if (REPLACE_REG.equals(regEntity)) {
                // The old information is kept but marked not effective before the new one replaces
                // it.
                Optional.ofNullable(certificate.getDynamicObject("certinfo")).ifPresent(old -> {
                    old.set("effectivestatus", "0");
                    SaveServiceHelper.save(new DynamicObject[]{old});
                });
                certificate.set("onfilenum", row.get("newonfilenum"));
                // Passing null makes certInfo create a new record instead of overwriting the old
                // one.
                certificate.set("certinfo", certInfo(null, certificate.getPkValue(), row, "newcertnumber"));
                // The registration keeps the new information, while the old one is no longer
                // linked from the certificate.
                reg.set("newcertinfo", certificate.get("certinfo"));
            }
            if (stockStatus != null) {
                certificate.set("stockstatus", stockStatus.getKey());
            }
            // The registration and the certificate are saved together, after all of the row's
            // changes.
            SaveServiceHelper.save(new DynamicObject[]{reg, certificate});
        }
    }

    /**
     * The certificate information (a new one where none is given) with the row's number, dates, issuing org and place,
     * remarks and photo, effective unless past its expiry date.
     */
    private DynamicObject certInfo(DynamicObject certInfo, Object certId, DynamicObject row, String numberField) {
        DynamicObject info = certInfo == null ? BusinessDataServiceHelper.newDynamicObject("soefam_certinfo") : certInfo;
        info.set("certificate", BusinessDataServiceHelper.loadSingle(certId, "soefam_certificate"));
        info.set("certnumber", row.get(numberField));
        Arrays.asList("signdate", "pervaldate", "signorg", "signplace", "remarks").forEach(field -> info.set(field, row.get(field)));
        info.set("faceimage", row.get("faceimageentity"));
        Date perValDate = row.getDate("pervaldate");
        // Dates compare as yyyy-MM-dd text, which orders like the dates themselves. A certificate
        // expiring today is still effective ("1"), from the next day it is "0", and without an
        // expiry date the status is empty.
        info.set("effectivestatus", perValDate == null ? ""
                : HRDateTimeUtils.format(new Date(), "yyyy-MM-dd").compareTo(HRDateTimeUtils.format(perValDate, "yyyy-MM-dd")) >= 1 ? "0" : "1");
        SaveServiceHelper.save(new DynamicObject[]{info});
        return info;
    }

    /**
     * Writes the view's remark and the given fields (view field, registration field) back to the registration regid.
     */
    private void edit(DynamicObject view, String regEntity, String... viewAndRegFields) {
        // regid on the view names the registration being edited.
        DynamicObject reg = BusinessDataServiceHelper.loadSingle(view.getLong("regid"), regEntity);
        reg.set("remark", view.get("remark"));
        // The field names come in pairs, so viewAndRegFields must have an even length.
        for (int i = 0; i < viewAndRegFields.length; i += 2) {
            reg.set(viewAndRegFields[i + 1], view.get(viewAndRegFields[i]));
        }
        // Only the modifier and modification time are stamped. The creation time stays as it was.
        stamp(reg);
        SaveServiceHelper.save(new DynamicObject[]{reg});
    }
}
