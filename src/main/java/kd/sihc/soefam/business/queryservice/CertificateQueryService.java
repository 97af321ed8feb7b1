package kd.sihc.soefam.business.queryservice;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Queries on certificates and their registrations.
 */
public class CertificateQueryService {

    /** Stock status codes of a certificate in stock: in stock, and to be taken out. */
    private static final String STOCK_IN = "B";

    private static final String STOCK_TO_OUT = "C";

    /** Published certificates in stock, with their certificate type (and its control class). */
    public DynamicObject[] getCerReceiveType() {
        QFilter inStock = new QFilter("stockstatus", "in", Arrays.asList(STOCK_IN, STOCK_TO_OUT));
        return BusinessDataServiceHelper.load("soefam_certificate", "id,stockstatus,concerttype",
                new QFilter[]{inStock, InitQueryService.getInitFilter()});
    }
}
