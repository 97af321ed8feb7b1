/*
 * List plugin for the certificate F7 picker that sets the visibility of the certificate-number
 * column from the "isShowCertNumber" custom parameter.
 */
package kd.sihc.soefam.formplugin.web.certificate.list;

import kd.bos.form.ListVisible;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @desc: 证件管理-证件信息F7选择列表插件
 */
public class CertificateMgBatchF7Plugin extends AbstractListPlugin {

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        Object isShowCertNumber = getView().getFormShowParameter().getCustomParam("isShowCertNumber");

        IListColumn listColumn = args.getListColumn("certinfo.certnumber");

        // Only the string "1" turns on lookup visibility, OR-ed with the init flag. Anything else,
        // including a missing parameter, leaves only the init flag.
        if ("1".equals(isShowCertNumber)) {
            listColumn.setVisible(ListVisible.LOOKUP.getVisible() | ListVisible.INIT.getVisible());
        } else {
            listColumn.setVisible(ListVisible.INIT.getVisible());
        }
    }
}
