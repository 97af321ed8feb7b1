/*
 * Names the exported certificate usage detail print by filling the %s in the localized title with
 * today's date as yyyyMMdd.
 */
package kd.sihc.soefam.formplugin.web.foreledger;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.ExpFileEvent;

/**
 * @Description 因私因公出国（境 ）证照使用情况明细表
 */
public class CertUsagePrintPlugin extends AbstractPrintPlugin {
    @Override
    public void beforeExpFile(ExpFileEvent evt) {
        super.beforeExpFile(evt);
        // SimpleDateFormat is not thread-safe. A new local instance per export avoids sharing one
        // across concurrent calls.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String format = dateFormat.format(new Date());
        evt.setFileName(ResManager.loadKDString("因私因公出国（境）证照使用情况明细表_%s", "CertUsagePrintPlugin_1", "sihc-soefam-formplugin",format));
    }
}
