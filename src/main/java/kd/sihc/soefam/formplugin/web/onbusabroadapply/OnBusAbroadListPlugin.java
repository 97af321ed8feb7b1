/*
 * Drives the application list. Before the list columns are built, it pins the group name and
 * task-property columns. When a group name hyperlink is clicked, it asks LockApplicationService
 * whether the selected record is locked for "modify" under the counterpart form id. If a lock is
 * found, it shows the locking user's name and cancels the click.
 * FAApplicationService.isCanBeViewed then gets the same click arguments.
 */
package kd.sihc.soefam.formplugin.web.onbusabroadapply;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin;
import kd.sihc.soefam.business.application.service.lock.LockApplicationService;
import kd.sihc.soefam.business.formservice.faapplication.FAApplicationService;
import kd.sihc.soefam.common.constants.faapply.FaApplyConstants;

public class OnBusAbroadListPlugin extends HRDynamicListBasePlugin implements FaApplyConstants {

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // The initial capacity of 10 only sizes the list; just two keys are added.
        List<String> fixedColumnList = new ArrayList<>(10);
        fixedColumnList.add("groupname");
        fixedColumnList.add("abrtaskprop.name");
        fixedColumnList.forEach(column -> {
            // Each key must name a column that exists in this list, since setFixed is called on
            // the lookup result directly.
            args.getListColumn(column).setFixed(true);
        });
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        ListView view = ((ListView) this.getView());
        if ("groupname".equals(fieldName)) {
            DynamicObject[] mutexDys;
            // The lock is checked under the counterpart id. A list of "soefam_onbusabroad" looks
            // at "soefam_onbusabroad_self", and every other list looks at "soefam_onbusabroad". In
            // both cases only the currently selected row's primary key is checked.
            if (view.getBillFormId().equals("soefam_onbusabroad")) {
                mutexDys = LockApplicationService.checkHasMutex("soefam_onbusabroad_self",
                        Collections.singletonList(view.getCurrentSelectedRowInfo().getPrimaryKeyValue()), "modify");
                mutexMessage(args, mutexDys);
            } else {
                mutexDys = LockApplicationService.checkHasMutex("soefam_onbusabroad",
                        Collections.singletonList(view.getCurrentSelectedRowInfo().getPrimaryKeyValue()), "modify");
                mutexMessage(args, mutexDys);
            }
            // This runs whether or not mutexMessage has already cancelled the click.
            FAApplicationService.isCanBeViewed(args, view);
        }
    }

    /**
     * A null or empty lock array leaves the click untouched. Otherwise the first record's
     * "user.name" fills the %s placeholder, and the click is cancelled.
     */
    public void mutexMessage(HyperLinkClickArgs args, DynamicObject[] mutexDys) {
        if (mutexDys == null || mutexDys.length == 0) {
            return;
        }
        this.getView().showErrorNotification(ResManager.loadKDString("%s正在PC端编辑该记录，请稍后再试。", "OnBusAbroadListPlugin_0", "sihc-soefam-formplugin",
                mutexDys[0].getString("user.name")));
        // 终止操作
        args.setCancel(true);
    }
}
