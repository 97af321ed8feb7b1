package kd.sihc.soefam.business.queryservice;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.common.enums.CertStockStatusEnum;
import kd.sihc.soefam.common.utils.PermissionUtils;

/**
 * Queries on certificates and their registrations.
 */
public class CertificateQueryService {

    /**
     * The not-into-stock records of a certificate.
     */
    public DynamicObject[] queryCertNotInRegByCertId(Long certId) {
        return queryRegByCertId("soefam_certnotinreg", "nostorereason", certId);
    }

    /**
     * The into-stock records of a certificate.
     */
    public DynamicObject[] queryCertInRegByCertId(Long certId) {
        return queryRegByCertId("soefam_certinreg", "storagedate,storagelocation", certId);
    }

    /**
     * The out-of-stock records of a certificate.
     */
    public DynamicObject[] queryCertOutRegByCertId(Long certId) {
        return queryRegByCertId("soefam_certoutreg", "outdate,outreason,receiver", certId);
    }

    /**
     * The replacement records of a certificate.
     */
    public DynamicObject[] queryCertReplaceRegByCertId(Long certId) {
        return queryRegByCertId("soefam_certreplacereg", "replacedate", certId);
    }

    /** The registrations of a certificate, with the common fields and the entity's own ones. */
    private DynamicObject[] queryRegByCertId(String regEntity, String ownFields, Long certId) {
        // The entity's own fields follow a comma, so ownFields must be non-empty and must not
        // start with a comma.
        return BusinessDataServiceHelper.load(regEntity, "id,certificate,createtime,modifytime,modifier,remark," + ownFields,
                new QFilter("certificate", "=", certId).toArray());
    }

    /**
     * The pending return registrations (registerstate "0": the certificate is still to be returned) of the
     * person's certificates for the given applications.
     */
    public DynamicObject[] queryReturnRegByPersonIdAndFaIds(Long personId, List<Long> faIds) {
        // The person is matched through the certificate's filing person, not through the
        // registration itself.
        QFilter filter = new QFilter("certificate.filperson.person.id", "=", personId);
        filter.and(new QFilter("faid", "in", faIds));
        // Only registrations still at "0" are returned; certificates already returned drop out.
        filter.and(new QFilter("registerstate", "=", "0"));
        return new HRBaseServiceHelper("soefam_certreturnreg").loadDynamicObjectArray(filter.toArray());
    }

    /** Published certificates in stock that the user may see, with their certificate type (and its control class). */
    public DynamicObject[] getCerReceiveType() {
        // Certificates that are in stock or about to go out both count as available to receive.
        QFilter inStock = new QFilter("stockstatus", "in", Arrays.asList(CertStockStatusEnum.STATUS_IN.getKey(), CertStockStatusEnum.STATUS_TOOUT.getKey()));
        // Both filters must hold: the init filter keeps unpublished initialised certificates out,
        // and the permission filter limits the result to organisations the user may see.
        return BusinessDataServiceHelper.load("soefam_certificate", "id,stockstatus,concerttype",
                new QFilter[]{inStock, PermissionUtils.permitted(InitQueryService.getInitFilter(), "soefam_certificate", "org")});
    }

    /**
     * The lent-out registrations of the certificates for the application.
     */
    public DynamicObject[] queryLentOutRegByFaIds(Long faId) {
        return queryRegByFaId("soefam_certlentoutreg", faId);
    }

    /**
     * The return registrations of the certificates for the application.
     */
    public DynamicObject[] queryReturnRegByFaIds(Long faId) {
        return queryRegByFaId("soefam_certreturnreg", faId);
    }

    /**
     * Shared by the lend and return registrations, which select the same fields.
     */
    private DynamicObject[] queryRegByFaId(String regEntity, Long faId) {
        return BusinessDataServiceHelper.load(regEntity, "id,certificate,faid,registerstate,modifier,modifytime",
                new QFilter("faid", "=", faId).toArray());
    }

    /** The certificates of those ids. */
    public DynamicObject[] queryById(String properties, List<Long> ids) {
        return queryById(properties, ids, null, null);
    }

    /** The certificates of those ids that pass the filter (if any), in the given order. */
    public DynamicObject[] queryById(String properties, List<Long> ids, QFilter filter, String orderBy) {
        QFilter idFilter = new QFilter("id", "in", ids);
        return BusinessDataServiceHelper.load("soefam_certificate", properties,
                filter == null ? idFilter.toArray() : new QFilter[]{idFilter, filter}, orderBy);
    }

    /** The certificate information (soefam_certinfo) of that id, or null. */
    public DynamicObject queryCertInfoByFid(Long fid) {
        // A null id returns null without a query.
        return fid == null ? null : BusinessDataServiceHelper.loadSingle(fid, "soefam_certinfo");
    }

    /** Every certificate information record of the certificate. */
    public DynamicObject[] queryAllCertInfoByCertificateIds(Long certId) {
        return BusinessDataServiceHelper.load("soefam_certinfo", "id,certificate,certnumber,signorg,signdate,pervaldate,remarks,effectivestatus",
                new QFilter("certificate", "=", certId).toArray());
    }

    /** The certificates of the filing persons of those persons (hrpi_person ids). */
    public DynamicObject[] queryPermissionByFilPerson(List<Long> personIds) {
        return BusinessDataServiceHelper.load("soefam_certificate", "id,certinfo,stockstatus,concerttype",
                new QFilter("filperson.person.id", "in", personIds).toArray());
    }

    /** The lend registrations of the person's certificates for those applications. */
    public DynamicObject[] queryLentOutRegByFilPersonId(Long personId, List<Long> faIds) {
        return queryRegByPersonAndFaIds("soefam_certlentoutreg", "lenddate,receiver", personId, faIds);
    }

    /** The return registrations of the person's certificates for those applications. */
    public DynamicObject[] queryReturnRegByFilPersonId(Long personId, List<Long> faIds) {
        return queryRegByPersonAndFaIds("soefam_certreturnreg", "returndate", personId, faIds);
    }

    private DynamicObject[] queryRegByPersonAndFaIds(String regEntity, String ownFields, Long personId, List<Long> faIds) {
        QFilter filter = new QFilter("certificate.filperson.person.id", "=", personId);
        filter.and(new QFilter("faid", "in", faIds));
        // Oldest first, with id breaking ties, so registrations created at the same time keep a
        // fixed order.
        return BusinessDataServiceHelper.load(regEntity, "id,certificate,faid," + ownFields, filter.toArray(), "createtime asc,id asc");
    }

    /**
     * The certificates of the ids in one of the manage statuses and one of the stock statuses (an empty status list
     * does not limit), and, where given, of the effective status of their certificate information ("0": expired).
     */
    public DynamicObject[] queryCertificateById(String selectFields, List<Long> ids, List<String> manageStatus,
                                                List<String> stockStatus, String effectiveStatus) {
        QFilter filter = new QFilter("id", "in", ids);
        // Neither list may be null; an empty list adds no condition.
        if (!manageStatus.isEmpty()) {
            filter.and(new QFilter("managestatus", "in", manageStatus));
        }
        if (!stockStatus.isEmpty()) {
            filter.and(new QFilter("stockstatus", "in", stockStatus));
        }
        // Null leaves the effective status of the certificate information unchecked.
        if (effectiveStatus != null) {
            filter.and(new QFilter("certinfo.effectivestatus", "=", effectiveStatus));
        }
        return queryById(selectFields, ids, filter, null);
    }

    /**
     * The certificates of the ids in the given order (null: as stored).
     */
    public DynamicObject[] queryOrderNumById(String selectFields, List<Long> ids, String orderBy) {
        return queryById(selectFields, ids, null, orderBy);
    }
}
