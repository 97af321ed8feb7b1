/*
 * Opens a report in a new main tab when a ledger list row's hyperlink is clicked, in place of the
 * list's default link handling. The row's primary key chooses the report through LedgerListEnum
 * and also goes into the page id of the opened tab.
 */
package kd.sihc.soefam.formplugin.web.foreledger;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.report.ReportShowParameter;
import kd.sihc.soebs.common.util.PageUtils;
import kd.sihc.soefam.common.enums.LedgerListEnum;

/**
 * @Description 台账列表的事件逻辑处理
 */
public class LedgerListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        //取消列表的超链接事件
        args.setCancel(Boolean.TRUE);

        //触发超链接事件后请求后台链接逻辑
        IListView iListView = (IListView) this.getView();
        // The clicked row's primary key is looked up in LedgerListEnum, and that entry's value
        // becomes the report form id.
        ListSelectedRow currentSelectedRowInfo = iListView.getCurrentSelectedRowInfo();

        //获取当前点击的单据的ID
        Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();

        //判断点击的条目
        LedgerListEnum ledgerListEnum = LedgerListEnum.valueByKey(String.valueOf(primaryKeyValue));

        //打开后续显示的报表或者页面
        ReportShowParameter rptParameter = new ReportShowParameter();
        //设置要关联打开的报表的ID
        rptParameter.setFormId(String.valueOf(ledgerListEnum.getValue()));
        // The page id is built from the row key, the list form and the parent view's page id.
        rptParameter.setPageId(PageUtils.getPageId(primaryKeyValue.toString(), "soefam", "soefam_ledgerlist", this.getView().getParentView().getPageId()));

        rptParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Opens the report with the form id set from the enum and the page id built above.
        this.getView().showForm(rptParameter);
    }
}
