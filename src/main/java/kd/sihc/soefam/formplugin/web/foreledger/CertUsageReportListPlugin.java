/*
 * Builds the certificate usage ledger report as a DataSet with one row per certificate lending
 * record. It first builds a certificate filter from data permission, the org or permitted-org
 * condition, and the manage org condition. It then loads certificates and resolves their lookup
 * names: manage org, certificate type, certificate number, and the filing person with org, person,
 * cadre category and position details. Those are left-joined onto lending records, matching return
 * records and audited applications. Finally it applies the optional go-abroad choice and sorts by
 * audit date, newest first. Lookup tables are read by id lists taken from copies of earlier
 * DataSets, so the originals stay readable for the joins.
 */
package kd.sihc.soefam.formplugin.web.foreledger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.application.external.hrmp.HrpiQueryServiceHelper;
import kd.sihc.soefam.business.application.service.manageorg.ManageOrgApplicationService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.utils.PermissionUtils;
import kd.sihc.soefam.common.utils.StopWatchUtils;

import org.apache.commons.lang3.time.StopWatch;

/**
 * @Description 证照使用情况台账报表
 */
public class CertUsageReportListPlugin extends AbstractReportListDataPlugin {
    /**
     * 证照借出登记表
     */
    private static final HRBaseServiceHelper CERTLENTOUTREG_HELPER = new HRBaseServiceHelper("soefam_certlentoutreg");

    /**
     * 证照归还登记表
     */
    private static final HRBaseServiceHelper CERTRETURNREG_HELPER = new HRBaseServiceHelper("soefam_certreturnreg");

    /**
     * 因私出国境申请表单
     */
    private static final HRBaseServiceHelper FAAPPLICATION_HELPER = new HRBaseServiceHelper("soefam_faapplication");

    /**
     * 证照管理
     */
    private static final HRBaseServiceHelper CERTIFICATE_HELPER = new HRBaseServiceHelper("soefam_certificate");

    /**
     * 备案人员信息
     */
    private static final HRBaseServiceHelper FILPERMANAGE_HELPER = new HRBaseServiceHelper("soefam_filpermanage");

    /**
     * 人员任职信息
     */
    private static final HRBaseServiceHelper EMPPOSORGREL_HELPER = new HRBaseServiceHelper("hrpi_empposorgrel");

    /**
     * HR组织
     */
    private static final HRBaseServiceHelper ADMINORGHR_HELPER = new HRBaseServiceHelper("haos_adminorghr");

    /**
     * HR岗位
     */
    private static final HRBaseServiceHelper POSITIONHR_HELPER = new HRBaseServiceHelper("hbpm_positionhr");

    /**
     * 编制岗位
     */
    private static final HRBaseServiceHelper STPOSITION_HELPER = new HRBaseServiceHelper("hbpm_stposition");

    /**
     * 职务
     */
    private static final HRBaseServiceHelper JOBHR_HELPER = new HRBaseServiceHelper("hbjm_jobhr");

    /**
     * 人员
     */
    private static final HRBaseServiceHelper PERSON_HELPER = new HRBaseServiceHelper("hrpi_person");

    /**
     * 证照种类
     */
    private static final HRBaseServiceHelper CONCERTTYPE_HELPER = new HRBaseServiceHelper("soefam_concerttype");

    /**
     * 证照信息
     */
    private static final HRBaseServiceHelper CERTINFO_HELPER = new HRBaseServiceHelper("soefam_certinfo");

    /**
     * 管理机构服务
     */
    private static final ManageOrgApplicationService MANAGE_ORG_APPLICATION_SERVICE = ServiceFactory.getService(ManageOrgApplicationService.class);

    /**干部档案*/
    private static final HRBaseServiceHelper CADREFILE_HELPER = new HRBaseServiceHelper("soebs_cadrefile");

    /**业务组织*/
    private static final HRBaseServiceHelper ORG_HELPER = new HRBaseServiceHelper("bos_org");

    /**HR组织*/
    private static final HRBaseServiceHelper ORGHR_HELPER = new HRBaseServiceHelper("haos_adminorghr");



    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {

        // Lending records are kept only when registerstate is 0 or 1; this filter is combined with
        // the certificate id filter when the lending table is read.
        List<String> list = new ArrayList<>(2);
        list.add("0");
        list.add("1");
        //借出登记状态
        QFilter qFilter = new QFilter("registerstate","in",list);
        // Limits the application lookup to rows whose auditstatus is C, so lending rows without
        // such an application get empty application columns after the later left join.
        QFilter auditFilter = new QFilter("auditstatus","=","C");
        //性能打点
        StopWatch stopWatch = StopWatchUtils.startWatchTime();
        //证件主表数据权限
        QFilter certificatePermission = PermissionUtils.getPermissionQFilter("soefam_certificate");
        // Each stage is timed separately: the watch is reset and restarted after every
        // stopWatchTime call, which records the interval under the given label.
        StopWatchUtils.stopWatchTime(stopWatch, CertUsageReportListPlugin.class, "query", "getPermissionQFilter");

        // When the user picked orgs in the report filter, only certificates whose filing person
        // belongs to those orgs are kept; otherwise the user's permitted orgs on the filing person
        // form are used.
        if(!ObjectUtils.isEmpty(reportQueryParam.getFilter().getFilterItem("org").getString())){
            List<Long> orgIdList = new ArrayList<>(8);
            //retrieve org from filter
            DynamicObjectCollection orgCollection = (DynamicObjectCollection) reportQueryParam.getFilter().getFilterItem("org").getValue();
            for (DynamicObject org : orgCollection) {
                orgIdList.add(org.getLong("id"));
            }
            // An empty selection adds no org condition at all, leaving only the data permission
            // filter.
            if (orgIdList.size() > 0) {
                // The permission filter may come back null, so the first extra condition becomes
                // the filter itself instead of being ANDed onto it.
                if(certificatePermission == null){
                    certificatePermission = new QFilter("filperson.org", "in", orgIdList);
                }else{
                    certificatePermission.and(new QFilter("filperson.org", "in", orgIdList));
                }
            }
        }else{
            //调用工具类获取具备任务使用情况台账的权限
            QFilter permOrgs = PermissionUtils.getUserHasPermOrgs("soefam_filpermanage", "filperson.org");

            // Same null handling as in the selected-org branch, here for the permitted-org
            // condition.
            if(certificatePermission == null){
                certificatePermission = permOrgs;
            }else{
                certificatePermission.and(permOrgs);
            }
        }

        //管理机构权限
        DynamicObjectCollection manageorg =  (DynamicObjectCollection)reportQueryParam.getFilter().getFilterItem("manageorg").getValue();
        // A manage org chosen in the filter takes precedence; without one, the list returned by
        // the manage org service for the certificate form restricts the rows instead.
        if(!ObjectUtils.isEmpty(manageorg))
        {
            List<Long> userManageOrg = manageorg.stream().map(it -> it.getLong("id")).collect(Collectors.toList());
            QFilter orgFilter  = new QFilter("manageorg", "in",userManageOrg);
            if(certificatePermission == null){
                certificatePermission = orgFilter;
            }else{
                certificatePermission.and(orgFilter);
            }
        }
        else
        {
            // The service's list is used as returned; the arguments are passed to it unchanged.
            List<Long> userManageOrg = MANAGE_ORG_APPLICATION_SERVICE.getManageOrgInfo("2", "soefam_certificate");
            QFilter orgFilter  = new QFilter("manageorg", "in",userManageOrg);
            if(certificatePermission == null){
                certificatePermission = orgFilter;
            }else{
                certificatePermission.and(orgFilter);
            }
        }
        // Starts a fresh timing interval for loading the certificates.
        stopWatch.reset();
        stopWatch.start();
        //组建报表DataSet
        //证照主键
        DataSet certificateId = CERTIFICATE_HELPER.queryDataSet(this.getClass().getName(), "id", new QFilter[]{certificatePermission});
        List<Long> certificateIds = new ArrayList<>(10);
        for (Row row : certificateId) {
            certificateIds.add(row.getLong("id"));
        }
        //核心主表
        String certificateSelectFields = "id,concerttype,certinfo,onfilenum,filperson,manageorg";
        // The selected columns are the ids of the lookup records that are resolved below: type,
        // info, filing person and manage org.
        DataSet certificate = CERTIFICATE_HELPER.queryDataSet(this.getClass().getName(), certificateSelectFields, new QFilter[]{new QFilter("id", "in", certificateIds)});
        StopWatchUtils.stopWatchTime(stopWatch, CertUsageReportListPlugin.class, "query", "certificate DataSet");
        stopWatch.reset();
        stopWatch.start();
        //证照种类表
        List<Long> concerttypeIds = new ArrayList<>(10);
        //管理机构List
        List<Long> manorgIds = new ArrayList<>(10);
        // Iterating a copy leaves the certificate DataSet unread, so it can still be joined at the
        // next step.
        for (Row row : certificate.copy()) {
            concerttypeIds.add(row.getLong("concerttype"));
            manorgIds.add(row.getLong("manageorg"));
        }
        //管理机构名称
        DataSet manOrg = ORGHR_HELPER.queryDataSet(this.getClass().getName(), "id,name as listmanorg",
                new QFilter[]{new QFilter("id", "in", manorgIds)});
        // Left join so that certificates with no matching manage org record stay in the report,
        // with listmanorg left null.
        certificate = certificate.leftJoin(manOrg).on("manageorg", "id")
                .select(new String[]{"id", "concerttype", "certinfo", "onfilenum", "filperson", "manageorg"},
                        new String[]{"listmanorg"}).finish();
        // The type name is aliased as concerttype, so the later join replaces the type id column
        // with its display name.
        String concerttypeSelectFields = "id,name as concerttype,controlclassify";
        DataSet concerttype = CONCERTTYPE_HELPER.queryDataSet(this.getClass().getName(), concerttypeSelectFields, new QFilter[]{new QFilter("id", "in", concerttypeIds)});
        StopWatchUtils.stopWatchTime(stopWatch, CertUsageReportListPlugin.class, "query", "concerttype");
        stopWatch.reset();
        stopWatch.start();


        //证照信息表
        List<Long> certinfoId = new ArrayList<>(10);
        // A copy again, because certificate is joined again when the type and number columns are
        // added.
        for (Row row : certificate.copy()) {
            certinfoId.add(row.getLong("certinfo"));
        }
        String certinfoSelectFields = "id,certnumber";
        // Only the certificate number is needed from the certificate info table.
        DataSet certinfo = CERTINFO_HELPER.queryDataSet(this.getClass().getName(), certinfoSelectFields, new QFilter[]{new QFilter("id", "in", certinfoId)});
        StopWatchUtils.stopWatchTime(stopWatch, CertUsageReportListPlugin.class, "query", "certinfo");
        stopWatch.reset();
        stopWatch.start();

        //备案人员表
        List<Long> filpersonIds = new ArrayList<>(10);
        // Collects the filing person ids that link each certificate to the person it belongs to.
        for (Row row : certificate.copy()) {
            filpersonIds.add(row.getLong("filperson"));
        }
        StopWatchUtils.stopWatchTime(stopWatch, CertUsageReportListPlugin.class, "query", "filperson.getid");
        stopWatch.reset();
        stopWatch.start();

        String filpersonSelectFields = "id,person as personid,employee,empposorgrel,cadrefile,org";
        // The person reference is aliased personid so that it does not clash with the person
        // table's own id in the join below.
        DataSet filperson = FILPERMANAGE_HELPER.queryDataSet(this.getClass().getName(), filpersonSelectFields, new QFilter[]{new QFilter("id", "in", filpersonIds)});

        //人员
        List<Long> personids = new ArrayList<>(10);
        //员工
        List<Long> empIds = new ArrayList<>(10);
        //org
        List<Long> orgIds = new ArrayList<>(10);
        //干部档案
        List<Long> cadreFileIds = new ArrayList<>(10);
        // The copy keeps filperson readable for the org join. All four id lists are filled in one
        // pass over it.
        for (Row row : filperson.copy()) {
            personids.add(row.getLong("personid"));
            empIds.add(row.getLong("employee"));
            orgIds.add(row.getLong("org"));
            Long cadreFileId = row.getLong("cadrefile");
            // Only positive cadre file ids are collected, so filing persons without a cadre file
            // add nothing to the cadre file query.
            if (cadreFileId > 0) {
                cadreFileIds.add(cadreFileId);
            }
        }
        //所属组织
        DataSet listOrg = ORG_HELPER.queryDataSet(this.getClass().getName(), "id,name as listorg",
                new QFilter[]{new QFilter("id", "in", orgIds)});
        // Adds the filing person's org name as listorg. The org column itself is dropped here
        // because only its name is shown.
        filperson = filperson.leftJoin(listOrg).on("org", "id")
                .select(new String[]{"id", "personid", "employee", "empposorgrel", "cadrefile"},
                        new String[]{"listorg"}).finish();

        //人员信息
        DataSet person = PERSON_HELPER.queryDataSet(this.getClass().getName(), "id,name,number",
                new QFilter[]{new QFilter("id", "in", personids)});
        // Adds the person's name and number. The result is kept in filperson1, because filperson
        // has already been read by this join.
        DataSet filperson1 = filperson.leftJoin(person).on("personid", "id")
                .select(new String[]{"id", "personid", "employee", "empposorgrel", "cadrefile", "listorg"},
                        new String[]{"name", "number"}).finish();
        StopWatchUtils.stopWatchTime(stopWatch, CertUsageReportListPlugin.class, "query", "filperson DataSet");
        stopWatch.reset();
        stopWatch.start();
        //干部人员档案信息
        DataSet cadreFile = CADREFILE_HELPER.queryDataSet(this.getClass().getName(), "id,cadrecategory.name as cadrecategory"
                , new QFilter[]{new QFilter("id", "in", cadreFileIds)});
        // Records the timing of the cadre file query, using the label and class passed here.
        StopWatchUtils.stopWatchTime(stopWatch, CertFileRegListDataPlugin.class, "query", "person");
        stopWatch.reset();
        stopWatch.start();

        //员工任职记录表
        List<Long> empposorgrelids = new ArrayList<>(10);
        // The person join has consumed filperson, so the ids are read from a copy of its result.
        for (Row row : filperson1.copy()) {
            // The position record ids point into the employee position table read below.
            empposorgrelids.add(row.getLong("empposorgrel"));
        }
        StopWatchUtils.stopWatchTime(stopWatch, CertUsageReportListPlugin.class, "query", "empposorgrel.getid");
        stopWatch.reset();
        stopWatch.start();

        // Ids are aliased with an id suffix so that the joins below can add the matching names
        // under the plain column names.
        String empposorgrelSelectFields = "id,company as companyid,adminorg as adminorgid,position as positionid,stdposition as stdpositionid,job as jobid";
        DataSet empposorgrel = EMPPOSORGREL_HELPER.queryDataSet(this.getClass().getName(), empposorgrelSelectFields, new QFilter[]{new QFilter("id", "in", empposorgrelids)});

        //所属公司
        List<Long> companyIds = new ArrayList<>(10);
        // Each lookup id list is built from its own copy, because empposorgrel is still needed as
        // the left side of the first join.
        for (Row row : empposorgrel.copy()) {
            companyIds.add(row.getLong("companyid"));
        }
        // Company and department names are both read from the HR org table, with different
        // aliases.
        DataSet company = ADMINORGHR_HELPER.queryDataSet(this.getClass().getName(), "id,name as company",
                new QFilter[]{new QFilter("id", "in", companyIds)});
        //所属部门
        List<Long> adminorgIds = new ArrayList<>(10);
        for (Row row : empposorgrel.copy()) {
            adminorgIds.add(row.getLong("adminorgid"));
        }
        DataSet adminorg = ADMINORGHR_HELPER.queryDataSet(this.getClass().getName(), "id,name as adminorg",
                new QFilter[]{new QFilter("id", "in", adminorgIds)});
        //所属岗位
        List<Long> positionIds = new ArrayList<>(10);
        for (Row row : empposorgrel.copy()) {
            positionIds.add(row.getLong("positionid"));
        }
        DataSet position = POSITIONHR_HELPER.queryDataSet(this.getClass().getName(), "id,name as position",
                new QFilter[]{new QFilter("id", "in", positionIds)});
        //所属编制
        List<Long> stdpositionIds = new ArrayList<>(10);
        for (Row row : empposorgrel.copy()) {
            stdpositionIds.add(row.getLong("stdpositionid"));
        }
        DataSet stdposition = STPOSITION_HELPER.queryDataSet(this.getClass().getName(), "id,name as stdposition",
                new QFilter[]{new QFilter("id", "in", stdpositionIds)});
        //所属职务
        List<Long> jobIds = new ArrayList<>(10);
        for (Row row : empposorgrel.copy()) {
            jobIds.add(row.getLong("jobid"));
        }
        DataSet job = JOBHR_HELPER.queryDataSet(this.getClass().getName(), "id,name as job",
                new QFilter[]{new QFilter("id", "in", jobIds)});
        // Five left joins in a row each carry the earlier columns forward and add one name. A
        // record with a missing company, department, position, staffing position or job keeps its
        // row, with a null in that column.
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
        StopWatchUtils.stopWatchTime(stopWatch, CertUsageReportListPlugin.class, "query", "empposorgrel DataSet");
        stopWatch.reset();
        stopWatch.start();

        //证照借出
        QFilter certificateFilter = new QFilter("certificate","in",certificateIds);
        String certLentOutSelectFields = "certificate,faid,lenddate";
        // The lending query combines the registerstate condition with the certificate id list, so
        // only lending records of the permitted certificates are read.
        DataSet certLentOut = CERTLENTOUTREG_HELPER.queryDataSet(this.getClass().getName(), certLentOutSelectFields,qFilter.and(certificateFilter).toArray());

        //证照归还
        String certReturnSelectFields = "certificate,faid,returndate,goabroad";
        // Return records are filtered only by certificate. They are matched to lending records by
        // both application id and certificate in the join further down.
        DataSet certReturnReg = CERTRETURNREG_HELPER.queryDataSet(this.getClass().getName(), certReturnSelectFields,certificateFilter.toArray());

        StopWatchUtils.stopWatchTime(stopWatch, CertUsageReportListPlugin.class, "query", "certLentOut DataSet");

        stopWatch.reset();
        stopWatch.start();
        //申请
        List<Long> faIds = new ArrayList<>(10);
        // The copy keeps certLentOut readable for the join with the return records.
        for (Row row : certLentOut.copy()) {
            faIds.add(row.getLong("faid"));
        }
        String applicationSelectFields = "id,auditdate,submittime,gotocountry.fbasedataid.name AS gotocountry,planlenddate,planreturndate,planleavedate,planbackdate,abrreasonprivate.name abrreasonprivate,abrtaskprop.name abrtaskprop,applyformtype";
        // The application id list is added to the audit filter, so only audited applications tied
        // to these lending records are read.
        DataSet application = FAAPPLICATION_HELPER.queryDataSet(this.getClass().getName(), applicationSelectFields,auditFilter.and("id","in",faIds).toArray());

        // The destination country is multi-valued, so the query yields one row per country.
        // Grouping on every other column collapses these into one row per application, with the
        // countries concatenated; for example, two destination countries on one application give
        // two rows, merged into one.
        DataSet applicationGoToCountry = application.groupBy(new String[]{"auditdate", "submittime", "id", "planlenddate", "planreturndate","planleavedate","planbackdate","abrreasonprivate","abrtaskprop","applyformtype"}).groupConcat("gotocountry").finish();
        StopWatchUtils.stopWatchTime(stopWatch, CertUsageReportListPlugin.class, "query", "application DataSet");
        stopWatch.reset();
        stopWatch.start();



        //联合查询、匹配
        DataSet certificate1 = certificate.leftJoin(concerttype).on("concerttype", "id")
                .select(new String[]{"id", "filperson", "onfilenum", "certinfo","listmanorg"},
                        new String[]{"concerttype", "controlclassify"}).finish();
        // Adds the certificate number. The certinfo id is not carried forward.
        DataSet certificate2 = certificate1.leftJoin(certinfo).on("certinfo", "id")
                .select(new String[]{"id", "filperson", "onfilenum", "concerttype", "controlclassify","listmanorg"},
                        new String[]{"certnumber"}).finish();

        // Adds cadrecategory from the cadre file. Filing persons without a cadre file get null,
        // which the final CASE falls back on.
        filperson1 = filperson1.leftJoin(cadreFile).on("cadrefile", "id")
                .select(new String[]{"id", "personid", "employee", "empposorgrel", "name", "number", "listorg"},
                        new String[]{"cadrecategory"}).finish();
        // Attaches the org and position names, via the filing person's position record.
        DataSet filpersonDataSet = filperson1.leftJoin(empposorgrel5).on("empposorgrel", "id")
                .select(new String[]{"id", "employee", "name", "number", "cadrecategory", "listorg"},
                        new String[]{"company", "adminorg", "position", "stdposition", "job"}).finish();
        // The result holds one row per certificate, with all person and position columns needed
        // for the report.
        DataSet certificateDataSet = certificate2.leftJoin(filpersonDataSet).on("filperson", "id")
                .select(new String[]{"id", "concerttype", "certnumber", "onfilenum", "controlclassify","listmanorg"},
                        new String[]{"name", "number", "company", "adminorg", "position", "stdposition", "job","cadrecategory", "employee", "listorg"
                        }).finish();
        // Left join on both application id and certificate: a lending record without a matching
        // return keeps its row, with null returndate and goabroad.
        DataSet finish = certLentOut.leftJoin(certReturnReg).on("faid","faid")
                .on("certificate","certificate")
                .select(new String[]{"faid","certificate","lenddate"},
                        new String[]{"returndate","goabroad"}).finish();

        // Inner join, so a lending row appears only when its certificate is present in
        // certificateDataSet.
        DataSet finish1 = finish.join(certificateDataSet).on("certificate","id")
                .select(new String[]{"faid","lenddate","returndate","goabroad"},
                        new String[]{"controlclassify","name","number","concerttype","certnumber","company", "adminorg", "position", "stdposition", "onfilenum", "job","cadrecategory", "employee", "listorg","listmanorg"
                        }).finish();
        // Employee cadre type rows are fetched for the collected employee ids and joined by
        // employee, which adds cadretype.
        DataSet empCadre = HrpiQueryServiceHelper.getEmpCadreByEmployee(this.getClass().getName(), empIds);
        finish1 = finish1.leftJoin(empCadre).on("employee","employee").select(new String[]{"faid","lenddate","returndate","goabroad",
                "controlclassify","number","name","concerttype","certnumber","company", "adminorg", "position", "stdposition", "onfilenum", "job","cadrecategory", "employee", "listorg","listmanorg"
                        },new String[]{ "cadretype",}).finish();

        // The CASE expressions build the display columns. cadretypename uses the cadre file
        // category and otherwise the employee cadre type. A literal 'null' destination becomes an
        // empty string. The lend/leave and return/back dates each use the first non-null of their
        // pair. The reason comes from abrtaskprop when applyformtype is C, and from
        // abrreasonprivate otherwise.
        DataSet finish2 = finish1.leftJoin(applicationGoToCountry).on("faid","id")
                .select(new String[]{"controlclassify","number","lenddate","name","concerttype","certnumber",
                        "company", "adminorg", "position",
                        "stdposition", "onfilenum", "job","returndate","goabroad","CASE WHEN cadrecategory is null THEN cadretype ELSE cadrecategory END AS cadretypename","employee", "listorg","listmanorg"
                },
                        new String[]{"auditdate","CASE WHEN gotocountry ='null' THEN '' ELSE gotocountry END AS gotocountry","planlenddate","planreturndate","planleavedate","planbackdate","CASE WHEN planlenddate IS NULL THEN planleavedate ELSE planlenddate END AS planlendorleavedate"
                                                ,"applyformtype","CASE WHEN planreturndate IS NULL THEN planbackdate ELSE planreturndate END AS planreturnorbackdate","CASE WHEN applyformtype ='C' THEN abrtaskprop ELSE abrreasonprivate END AS abrreasonprivate"}).finish();

        String value = reportQueryParam.getFilter().getFilterItem("isgoabroad").getString();
        if(!ObjectUtils.isEmpty(value)){
            // The filter value is a comma-separated list of choices, and empty pieces are removed
            // before counting. For example, ",1," splits into "" and "1", leaving one choice, so
            // the filter is applied; "0,1" leaves two choices, so all rows are returned.
            String[] split = value.split(",");
            List<String> goAbroadChoices = new ArrayList<>(Arrays.asList(split));
            if(goAbroadChoices.size() != 0){
                goAbroadChoices.removeIf(String::isEmpty);
                //仅选中一项时按是否出境过滤，否则返回全部
                if(goAbroadChoices.size() == 1){
                    Map<String, Object> params = new HashMap<>();
                    params.put("isgoabroad", goAbroadChoices.get(0));
                    // The single choice is passed as a parameter and compared with the goabroad
                    // value from the return record.
                    finish2= finish2.filter("goabroad == isgoabroad",params);
                }
            }
        }
        // The newest audit date comes first.
        DataSet orderBy = finish2.orderBy(new String[]{"auditdate desc"});
        StopWatchUtils.stopWatchTime(stopWatch, CertUsageReportListPlugin.class, "query", "join DataSet");
        return orderBy;
    }
}
