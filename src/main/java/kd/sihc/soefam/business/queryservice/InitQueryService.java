package kd.sihc.soefam.business.queryservice;

import kd.bos.orm.query.QFilter;

/**
 * The rule that keeps initialised data out of lists until it is published.
 */
public class InitQueryService {

    /**
     * (initdatasource = '1' and initstatus = '2') or initdatasource != '1'.
     */
    public static QFilter getInitFilter() {
        QFilter initDataFilter = new QFilter("initdatasource", "=", "1");
        initDataFilter.and(new QFilter("initstatus", "=", "2"));
        // Records not from initialisation always pass; initialised ones pass only with initstatus
        // "2".
        return initDataFilter.or(new QFilter("initdatasource", "!=", "1"));
    }
}
