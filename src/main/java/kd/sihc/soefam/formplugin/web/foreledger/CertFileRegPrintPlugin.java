/*
 * Names the exported file of the certificate file register print as the localized title, an
 * underscore and today's date as yyyyMMdd.
 */
package kd.sihc.soefam.formplugin.web.foreledger;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.ExpFileEvent;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sihc.soefam.common.constants.ledger.ForeignLedgerConstants;

/**
 * @Description 因私因公出国（境 ）证照档案登记表
 */
public class CertFileRegPrintPlugin extends AbstractPrintPlugin implements ForeignLedgerConstants {
    @Override
    public void beforeExpFile(ExpFileEvent evt) {
        // The parent handler runs first. The file name set afterwards is the one left on the
        // event.
        super.beforeExpFile(evt);
        String currentDate = HRDateTimeUtils.format(new Date(), "yyyyMMdd");
        String fileTitle = ResManager.loadKDString("因私因公出国（境）证照档案登记表", "CertFileRegPrintPlugin_1"
                , "sihc-soefam-formplugin");
        evt.setFileName(fileTitle + "_" + currentDate);
    }
}
