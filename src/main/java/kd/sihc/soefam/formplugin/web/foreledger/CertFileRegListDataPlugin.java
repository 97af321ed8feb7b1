/*
 * Builds the rows of the certificate file register report. It first narrows certificates by the
 * user's permission filter, the chosen companies and the chosen managing departments, then reads
 * the matching certificate ids. For each kind of linked record it collects ids from the rows read
 * so far and runs a separate `in` query: certificate types, certificate details, file-person
 * records, persons, cadre files, job-position relations, and the company, organisation, position,
 * standard position and job names those relations point to. The results are left-joined back onto
 * the certificate rows, so missing links leave null columns. Each certificate is then inner-joined
 * with the union of its in-storage and out-storage registrations, enriched with a cadre type from
 * employee cadre data, and ordered by storage date, newest first. A single StopWatch is stopped,
 * reset and restarted between stages so each stage's time is logged under its own label.
 */
package kd.sihc.soefam.formplugin.web.foreledger;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.application.external.hrmp.HrpiQueryServiceHelper;
import kd.sihc.soefam.business.application.service.manageorg.ManageOrgApplicationService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.ledger.ForeignLedgerConstants;
import kd.sihc.soefam.common.utils.PermissionUtils;
import kd.sihc.soefam.common.utils.StopWatchUtils;

import org.apache.commons.lang3.time.StopWatch;

/**
 * @Description 因私因公出国（境 ）证照档案登记表
 */
public class CertFileRegListDataPlugin extends AbstractReportListDataPlugin implements ForeignLedgerConstants {
    /** 证照 */
    private static final HRBaseServiceHelper CERTIFICATE_HELPER = new HRBaseServiceHelper("soefam_certificate");
    /** 证照入库表 */
    private static final HRBaseServiceHelper CERTINREG_HELPER = new HRBaseServiceHelper("soefam_certinreg");
    /** 证照出库表 */
    private static final HRBaseServiceHelper CERTOUTREG_HELPER = new HRBaseServiceHelper("soefam_certoutreg");
    /** 出国（境）档案管理 */
    private static final HRBaseServiceHelper FILPERMANAGE_HELPER = new HRBaseServiceHelper("soefam_filpermanage");
    /** 工作岗位信息 */
    private static final HRBaseServiceHelper EMPPOSORGREL_HELPER = new HRBaseServiceHelper("hrpi_empposorgrel");
    /** 人力行政组织 */
    private static final HRBaseServiceHelper ADMINORGHR_HELPER = new HRBaseServiceHelper("haos_adminorghr");
    /** 岗位信息表 */
    private static final HRBaseServiceHelper POSITIONHR_HELPER = new HRBaseServiceHelper("hbpm_positionhr");
    /** 标准岗位信息表 */
    private static final HRBaseServiceHelper STPOSITION_HELPER = new HRBaseServiceHelper("hbpm_stposition");
    /** 职位信息表 */
    private static final HRBaseServiceHelper JOBHR_HELPER = new HRBaseServiceHelper("hbjm_jobhr");
    /** 人员基础信息 */
    private static final HRBaseServiceHelper PERSON_HELPER = new HRBaseServiceHelper("hrpi_person");
    /** 证照类型 */
    private static final HRBaseServiceHelper CONCERTTYPE_HELPER = new HRBaseServiceHelper("soefam_concerttype");
    /** 证照基础信息表 */
    private static final HRBaseServiceHelper CERTINFO_HELPER = new HRBaseServiceHelper("soefam_certinfo");
    /** 管理组织机构查询Srv */
    private static final ManageOrgApplicationService MANAGE_ORG_APPLICATION_SERVICE = ServiceFactory.getService(ManageOrgApplicationService.class);
    /** 干部档案 */
    private static final HRBaseServiceHelper CADREFILE_HELPER = new HRBaseServiceHelper("soebs_cadrefile");
    /** 行政组织 */
    private static final HRBaseServiceHelper ORG_HELPER = new HRBaseServiceHelper("bos_org");
    /** 人力行政组织 */
    private static final HRBaseServiceHelper ORGHR_HELPER = new HRBaseServiceHelper("haos_adminorghr");

    /**
     * 查询数据
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable {
        // `qFilter` holds only the company condition of the branch taken below.
        // `permissionQFilter` gathers every condition and starts from what PermissionUtils returns
        // for the certificate entity, which may be null.
        QFilter qFilter = null;
        StopWatch stopWatch = StopWatchUtils.startWatchTime();
        QFilter permissionQFilter = PermissionUtils.getPermissionQFilter("soefam_certificate");
        // 所在公司
        DynamicObjectCollection orgCollection = (DynamicObjectCollection) reportQueryParam.getFilter().getFilterItem("org").getValue();
        // Companies picked in the filter restrict the file person's org. With none picked, the
        // orgs the user is permitted for on the file management entity are used on the same field,
        // so the query is never left without a company condition.
        if (!ObjectUtils.isEmpty(orgCollection)) {
            List<Long> orgIdList = orgCollection.stream()
                    .map(dynamicObject -> dynamicObject.getLong("id"))
                    .collect(Collectors.toList());
            qFilter = new QFilter("filperson.org", QCP.in, orgIdList);
            // `and()` can only be called on an existing filter. When the permission lookup gave
            // null, the company filter becomes the base filter instead.
            if (permissionQFilter == null) {
                permissionQFilter = qFilter;
            } else {
                permissionQFilter.and(qFilter);
            }
        } else {
            qFilter = PermissionUtils.getUserHasPermOrgs("soefam_filpermanage", "filperson.org");
            if (permissionQFilter == null) {
                permissionQFilter = qFilter;
            } else {
                permissionQFilter.and(qFilter);
            }
        }

        // 管理部门
        DynamicObjectCollection manageOrg = (DynamicObjectCollection) reportQueryParam.getFilter().getFilterItem("manageorg").getValue();
        // Managing departments follow the same pattern. Picked department ids are used if present;
        // otherwise the ids come from getManageOrgInfo for the certificate entity with the
        // argument "2".
        if (!ObjectUtils.isEmpty(manageOrg)) {
            List<Long> manageOrgIdList = manageOrg.stream()
                    .map(dynamicObject -> dynamicObject.getLong("id"))
                    .collect(Collectors.toList());
            QFilter manageOrgQFilter = new QFilter("manageorg", QCP.in, manageOrgIdList);
            if (permissionQFilter == null) {
                permissionQFilter = manageOrgQFilter;
            } else {
                permissionQFilter.and(manageOrgQFilter);
            }
        } else {
            List<Long> manageOrgIdList = MANAGE_ORG_APPLICATION_SERVICE.getManageOrgInfo("2", "soefam_certificate");
            QFilter manageOrgQFilter = new QFilter("manageorg", QCP.in, manageOrgIdList);
            if (permissionQFilter == null) {
                permissionQFilter = manageOrgQFilter;
            } else {
                permissionQFilter.and(manageOrgQFilter);
            }
        }
        // Ends the filter-building stage and logs it as "getQFilter". reset() and start() then
        // begin timing the next stage; the same three calls separate every later stage.
        StopWatchUtils.stopWatchTime(stopWatch,CertFileRegListDataPlugin.class,"query","getQFilter");
        stopWatch.reset();
        stopWatch.start();
        // Only ids are read under the combined filter. certIdList is reused twice: to reload the
        // certificate fields, and to fetch in- and out-storage registrations for exactly these
        // certificates.
        DataSet certificateId = CERTIFICATE_HELPER.queryDataSet(this.getClass().getName(),
                "id", new QFilter[]{permissionQFilter});
        List<Long> certIdList = new ArrayList<Long>(8);
        // The id DataSet is read once, here, and so consumed; copy() is iterated for every DataSet
        // read more than once below.
        for (Row row : certificateId) {
            Long id = row.getLong("id");
            certIdList.add(id);
        }
        String certificateSelectFields = "id,concerttype,filperson,onfilenum,certinfo,manageorg";
        // Reloads the certificate rows by id, now with the foreign keys needed for the later
        // joins.
        DataSet certificate = CERTIFICATE_HELPER.queryDataSet(this.getClass().getName(),
                certificateSelectFields, new QFilter[]{new QFilter("id", QCP.in, certIdList)});
        StopWatchUtils.stopWatchTime(stopWatch,CertFileRegListDataPlugin.class,"query","certificate");
        stopWatch.reset();
        stopWatch.start();
        // Type ids and managing-org ids are collected as read, duplicates included. The `in`
        // filter only needs the set of values.
        List<Long> concerttypeIds = new ArrayList<Long>(10);
        List<Long> manorgIds = new ArrayList<Long>(10);
        for (Row row : certificate.copy()) {
            concerttypeIds.add(row.getLong("concerttype"));
            manorgIds.add(row.getLong("manageorg"));
        }
        DataSet manOrg = ORGHR_HELPER.queryDataSet(this.getClass().getName(),
                "id,name as listmanorg", new QFilter[]{new QFilter("id", QCP.in, manorgIds)});
        // A left join keeps a certificate whose managing org is not found, with listmanorg null.
        // The joined id column is not carried over.
        certificate = certificate.leftJoin(manOrg).on("manageorg", "id")
                .select(new String[]{"id", "concerttype", "filperson", "onfilenum", "certinfo", "manageorg"},
                        new String[]{"listmanorg"}).finish();
        // The type name is aliased as concerttype. The join at 275 therefore replaces the
        // certificate's type id with this name under the same column name.
        String concerttypeSelectFields = "id,name as concerttype,controlclassify";
        DataSet concerttype = CONCERTTYPE_HELPER.queryDataSet(this.getClass().getName(),
                concerttypeSelectFields, new QFilter[]{new QFilter("id", QCP.in, concerttypeIds)});
        StopWatchUtils.stopWatchTime(stopWatch,CertFileRegListDataPlugin.class,"query","concerttype");
        stopWatch.reset();
        stopWatch.start();
        List<Long> certinfoId = new ArrayList<Long>(10);
        // Certificate-detail ids are taken from the certificate rows after the managing-org join,
        // which keeps the certinfo column.
        for (Row row : certificate.copy()) {
            certinfoId.add(row.getLong("certinfo"));
        }
        String certinfoSelectFields = "id,certnumber,signorg,signdate,pervaldate";
        DataSet certinfo = CERTINFO_HELPER.queryDataSet(this.getClass().getName(),
                certinfoSelectFields, new QFilter[]{new QFilter("id", QCP.in, certinfoId)});
        StopWatchUtils.stopWatchTime(stopWatch,CertFileRegListDataPlugin.class,"query","certinfo");
        stopWatch.reset();
        stopWatch.start();
        List<Long> filpersonIds = new ArrayList<Long>(10);
        for (Row row : certificate.copy()) {
            filpersonIds.add(row.getLong("filperson"));
        }
        // The person reference is aliased personid, so the later join with the person set (whose
        // key is also id) uses distinct column names.
        String filpersonSelectFields = "id,person as personid,employee,empposorgrel,cadrefile,org";
        DataSet filperson = FILPERMANAGE_HELPER.queryDataSet(this.getClass().getName(),
                filpersonSelectFields, new QFilter[]{new QFilter("id", QCP.in, filpersonIds)});
        StopWatchUtils.stopWatchTime(stopWatch, CertFileRegListDataPlugin.class, "query", "filperson");
        stopWatch.reset();
        stopWatch.start();
        List<Long> personids = new ArrayList<Long>(10);
        List<Long> empIds = new ArrayList<Long>(10);
        List<Long> cadreFileIds = new ArrayList<Long>(10);
        List<Long> orgIds = new ArrayList<Long>(10);
        // One pass over the file-person rows fills four id lists. A cadre file id is added only
        // when greater than zero, so records without a cadre file do not add id 0 to the cadre
        // file query.
        for (Row row : filperson.copy()) {
            personids.add(row.getLong("personid"));
            empIds.add(row.getLong("employee"));
            orgIds.add(row.getLong("org"));
            Long cadreFileId = row.getLong("cadrefile");
            if (cadreFileId > 0) {
                cadreFileIds.add(cadreFileId);
            }
        }
        // Org names come from bos_org, keyed by the file person's org. They are attached as
        // listorg, and the raw org id is dropped from filperson.
        DataSet listOrg = ORG_HELPER.queryDataSet(this.getClass().getName(),
                "id,name as listorg", new QFilter[]{new QFilter("id", QCP.in, orgIds)});
        filperson = filperson.leftJoin(listOrg).on("org", "id")
                .select(new String[]{"id", "personid", "employee", "empposorgrel", "cadrefile"},
                        new String[]{"listorg"}).finish();
        DataSet person = PERSON_HELPER.queryDataSet(this.getClass().getName(),
                "id,name,number", new QFilter[]{new QFilter("id", QCP.in, personids)});
        StopWatchUtils.stopWatchTime(stopWatch,CertFileRegListDataPlugin.class,"query","person");
        stopWatch.reset();
        stopWatch.start();
        // The cadre category name is read through its reference and aliased cadrecategory. Files
        // whose ids were skipped at 178 simply get null after the left join at 272.
        DataSet cadreFile = CADREFILE_HELPER.queryDataSet(this.getClass().getName(),
                "id,cadrecategory.name as cadrecategory", new QFilter[]{new QFilter("id", QCP.in, cadreFileIds)});
        StopWatchUtils.stopWatchTime(stopWatch,CertFileRegListDataPlugin.class,"query","person");
        stopWatch.reset();
        stopWatch.start();
        // The position-relation ids are read from filperson after the org join; empposorgrel is
        // one of the columns that join keeps.
        List<Long> empposorgrelids = new ArrayList<Long>(10);
        for (Row row : filperson.copy()) {
            empposorgrelids.add(row.getLong("empposorgrel"));
        }
        // Each referenced id is aliased with an `id` suffix (companyid, adminorgid and so on).
        // This frees the plain names for the display names joined in below.
        String empposorgrelSelectFields = "id,company as companyid,adminorg as adminorgid,position as positionid,stdposition as stdpositionid,job as jobid";
        DataSet empposorgrel = EMPPOSORGREL_HELPER.queryDataSet(this.getClass().getName(),
                empposorgrelSelectFields, new QFilter[]{new QFilter("id", QCP.in, empposorgrelids)});
        List<Long> companyIds = new ArrayList<Long>(10);
        // The five loops below each walk a fresh copy of empposorgrel. Each collects one id column
        // and queries the matching name table. Company and administrative org both read
        // haos_adminorghr, under different aliases.
        for (Row row : empposorgrel.copy()) {
            companyIds.add(row.getLong("companyid"));
        }
        DataSet company = ADMINORGHR_HELPER.queryDataSet(this.getClass().getName(),
                "id,name as company", new QFilter[]{new QFilter("id", QCP.in, companyIds)});
        List<Long> adminorgIds = new ArrayList<Long>(10);
        for (Row row : empposorgrel.copy()) {
            adminorgIds.add(row.getLong("adminorgid"));
        }
        DataSet adminorg = ADMINORGHR_HELPER.queryDataSet(this.getClass().getName(),
                "id,name as adminorg", new QFilter[]{new QFilter("id", QCP.in, adminorgIds)});
        List<Long> positionIds = new ArrayList<Long>(10);
        for (Row row : empposorgrel.copy()) {
            positionIds.add(row.getLong("positionid"));
        }
        DataSet position = POSITIONHR_HELPER.queryDataSet(this.getClass().getName(),
                "id,name as position", new QFilter[]{new QFilter("id", QCP.in, positionIds)});
        List<Long> stdpositionIds = new ArrayList<Long>(10);
        for (Row row : empposorgrel.copy()) {
            stdpositionIds.add(row.getLong("stdpositionid"));
        }
        DataSet stdposition = STPOSITION_HELPER.queryDataSet(this.getClass().getName(),
                "id,name as stdposition", new QFilter[]{new QFilter("id", QCP.in, stdpositionIds)});
        List<Long> jobIds = new ArrayList<Long>(10);
        for (Row row : empposorgrel.copy()) {
            jobIds.add(row.getLong("jobid"));
        }
        DataSet job = JOBHR_HELPER.queryDataSet(this.getClass().getName(),
                "id,name as job", new QFilter[]{new QFilter("id", QCP.in, jobIds)});
        // Five chained left joins each keep every column built so far and add one name. For
        // example, a relation whose position id has no match still gets its company and adminorg
        // names, with position null.
        DataSet empposorgrel1 = empposorgrel.leftJoin(company).on("companyid", "id")
                .select(new String[]{"id", "companyid", "adminorgid", "positionid", "stdpositionid", "jobid"},
                        new String[]{"company"}).finish();
        DataSet empposorgrel2 = empposorgrel1.leftJoin(adminorg).on("adminorgid", "id")
                .select(new String[]{"id", "companyid", "adminorgid", "positionid", "stdpositionid", "jobid", "company"},
                        new String[]{"adminorg"}).finish();
        DataSet empposorgrel3 = empposorgrel2.leftJoin(position).on("positionid", "id")
                .select(new String[]{"id", "companyid", "adminorgid", "positionid", "stdpositionid", "jobid", "company", "adminorg"},
                        new String[]{"position"}).finish();
        DataSet empposorgrel4 = empposorgrel3.leftJoin(stdposition).on("stdpositionid", "id")
                .select(new String[]{"id", "companyid", "adminorgid", "positionid", "stdpositionid", "jobid", "company", "adminorg", "position"},
                        new String[]{"stdposition"}).finish();
        DataSet empposorgrel5 = empposorgrel4.leftJoin(job).on("jobid", "id")
                .select(new String[]{"id", "companyid", "adminorgid", "positionid", "stdpositionid", "jobid", "company", "adminorg", "position", "stdposition"},
                        new String[]{"job"}).finish();
        StopWatchUtils.stopWatchTime(stopWatch,CertFileRegListDataPlugin.class,"query","empposorgrel");
        stopWatch.reset();
        stopWatch.start();
        // In-storage rows keep storagedate. Out-storage rows rename outdate to storagedate. Both
        // sets then end up with the same three columns (certificate, storagedate, regtype), which
        // lines them up for the union at 265.
        String inRegSelectFields = "certificate,storagedate";
        DataSet inRegDataSet = CERTINREG_HELPER.queryDataSet(this.getClass().getName(), inRegSelectFields,
                new QFilter[]{new QFilter("certificate", QCP.in, certIdList)});
        // The localized text is wrapped in single quotes, so addField treats it as a constant
        // string expression that labels every in-storage row's regtype.
        String inStr = ResManager.loadKDString("'入库'", "CertFileRegListDataPlugin_0", "sihc-soefam-formplugin");
        inRegDataSet = inRegDataSet.addField(inStr, "regtype");
        String outRegSelectFields = "certificate,outdate as storagedate";
        DataSet outRegDataSet = CERTOUTREG_HELPER.queryDataSet(this.getClass().getName(), outRegSelectFields,
                new QFilter[]{new QFilter("certificate", QCP.in, certIdList)});
        String outStr = ResManager.loadKDString("'出库'", "CertFileRegListDataPlugin_2", "sihc-soefam-formplugin");
        outRegDataSet = outRegDataSet.addField(outStr, "regtype");
        StopWatchUtils.stopWatchTime(stopWatch,CertFileRegListDataPlugin.class,"query","inRegAndOutReg");
        stopWatch.reset();
        stopWatch.start();
        DataSet inRegAndOutRegDataSet = inRegDataSet.union(outRegDataSet);
        // Attaches the person's name and number. personid is not carried forward once the name is
        // joined.
        DataSet filperson1 = filperson.leftJoin(person).on("personid", "id")
                .select(new String[]{"id", "employee", "empposorgrel", "cadrefile", "listorg"},
                        new String[]{"name", "number"}).finish();
        // Brings in the five job-related names. After this the empposorgrel key is dropped, while
        // employee stays for the cadre-type join at 296.
        DataSet filperson2 = filperson1.leftJoin(empposorgrel5).on("empposorgrel", "id")
                .select(new String[]{"id", "name", "number", "employee", "cadrefile", "listorg"},
                        new String[]{"company", "adminorg", "position", "stdposition", "job"}).finish();
        filperson2 = filperson2.leftJoin(cadreFile).on("cadrefile", "id")
                .select(new String[]{"id", "name", "number", "company", "adminorg", "employee", "position", "stdposition", "job", "listorg"},
                        new String[]{"cadrecategory"}).finish();
        // Replaces the type id with its name and adds controlclassify, which the CASE at 290 turns
        // into a label.
        DataSet certificate1 = certificate.leftJoin(concerttype).on("concerttype", "id")
                .select(new String[]{"id", "filperson", "onfilenum", "certinfo", "listmanorg"},
                        new String[]{"concerttype", "controlclassify"}).finish();
        DataSet certificate2 = certificate1.leftJoin(certinfo).on("certinfo", "id")
                .select(new String[]{"id", "filperson", "onfilenum", "concerttype", "controlclassify", "listmanorg"},
                        new String[]{"certnumber", "signorg", "signdate", "pervaldate"}).finish();
        // Attaches the whole person block to each certificate through its filperson id. A
        // certificate whose file person is missing keeps its own columns, with the person columns
        // null.
        DataSet certificate3 = certificate2.leftJoin(filperson2).on("filperson", "id")
                .select(new String[]{"id", "onfilenum", "concerttype", "controlclassify", "certnumber", "signorg", "signdate",
                                "pervaldate", "listmanorg"},
                        new String[]{"name", "number", "company", "adminorg", "position", "stdposition", "job", "cadrecategory", "employee"
                                , "listorg"}).finish();
        // Cadre data is looked up by the employee ids gathered at 175. It is joined on employee,
        // not on the file-person id.
        DataSet empCadre = HrpiQueryServiceHelper.getEmpCadreByEmployee(this.getClass().getName(), empIds);

        // Both labels are single-quoted so they can be spliced into the CASE expression below as
        // string literals.
        String ys = ResManager.loadKDString("'因私证照'", "CertFileRegListDataPlugin_3", "sihc-soefam-formplugin");
        String yg = ResManager.loadKDString("'因公证照'", "CertFileRegListDataPlugin_4", "sihc-soefam-formplugin");
        // This is an inner join, so a certificate appears once per registration. For example, two
        // in-storage rows and one out-storage row give three rows, and a certificate with no
        // registration is dropped. controlclassify '0' maps to the 因公 label; any other value,
        // including null, falls to ELSE and maps to 因私.
        DataSet finish = certificate3.join(inRegAndOutRegDataSet).on("id", "certificate")
                .select(new String[]{"id", "onfilenum", "concerttype", "CASE WHEN controlclassify ='0' THEN " + yg + " ELSE "
                                + ys + " END AS controlclassify", "certnumber", "signorg", "signdate", "pervaldate", "name", "number", "company",
                        "adminorg", "position", "stdposition", "job", "cadrecategory", "employee", "listorg", "listmanorg"},
                        new String[]{"storagedate", "regtype"}
                ).finish();
        // A left join keeps rows whose employee has no cadre data, with cadretype null.
        finish = finish.leftJoin(empCadre).on("employee", "employee")
                .select(new String[]{"id", "onfilenum", "concerttype", "controlclassify", "certnumber", "signorg",
                                "signdate", "pervaldate", "name", "number", "company", "adminorg", "position", "stdposition", "job", "cadrecategory",
                                "employee", "storagedate", "regtype", "listorg", "listmanorg"},
                        new String[]{"cadretype"}).finish();
        // cadretypename prefers the cadre file's category and falls back to cadretype from
        // employee cadre data. For example, a person without a cadre file gets null cadrecategory
        // at 272, so the employee's cadretype is shown.
        finish = finish.select(new String[]{"id", "onfilenum", "concerttype", "controlclassify", "certnumber", "signorg",
                        "signdate", "pervaldate", "name", "number", "company", "adminorg", "position", "stdposition", "job", "cadrecategory",
                        "employee", "storagedate", "regtype", "cadretype",
                        "CASE WHEN cadrecategory is null THEN cadretype ELSE cadrecategory END AS cadretypename", "listorg", "listmanorg"});
        // In- and out-storage rows are sorted together by their shared storagedate column, most
        // recent first.
        DataSet rows = finish.orderBy(new String[]{"storagedate desc"});
        StopWatchUtils.stopWatchTime(stopWatch,CertFileRegListDataPlugin.class,"query","DataSetJoin");
        return rows;
    }
}
