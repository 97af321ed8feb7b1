/*
 * Guards the person-name hyperlink on this application list. Before the link opens, it checks
 * whether the clicked record is locked for modify under the counterpart entity. If so, it reports
 * the lock holder and cancels the click, and then lets FAApplicationService.isCanBeViewed check
 * the click.
 */
package kd.sihc.soefam.formplugin.web.notgacapply;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin;
import kd.sihc.soefam.business.application.service.lock.LockApplicationService;
import kd.sihc.soefam.business.formservice.faapplication.FAApplicationService;

public class NotGACApplyListPlugin extends HRDynamicListBasePlugin {


    /**
     * 超链接点击事件
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        ListView view = (ListView) this.getView();

        if ("person_name".equals(fieldName)) {
            // The soefam_notgacapply list checks locks under soefam_notgacapply_self, and any
            // other list checks under soefam_notgacapply.
            if (view.getBillFormId().equals("soefam_notgacapply")) {
                DynamicObject[] mutexDys = LockApplicationService.checkHasMutex(
                        "soefam_notgacapply_self",
                        Collections.singletonList(view.getCurrentSelectedRowInfo().getPrimaryKeyValue()), "modify");
                this.mutexMessage(args, mutexDys);
            } else {
                DynamicObject[] mutexDys = LockApplicationService.checkHasMutex(
                        "soefam_notgacapply",
                        Collections.singletonList(view.getCurrentSelectedRowInfo().getPrimaryKeyValue()), "modify");
                this.mutexMessage(args, mutexDys);
            }
            // This runs even after mutexMessage has cancelled the click.
            FAApplicationService.isCanBeViewed(args, view);
        }
    }

    //判断加锁提示
    public void mutexMessage(HyperLinkClickArgs args, DynamicObject[] mutexDys) {
        // No lock records means nothing to report, and the click proceeds.
        if (mutexDys == null || mutexDys.length == 0) {
            return;
        }
        // Only the first lock record is read: client web gives the PC message, and any other
        // value, including null, gives the mobile message, with the holder's user name filled into
        // the text.
        String client = mutexDys[0].getString("client");
        if ("web".equals(client)) {
            this.getView().showErrorNotification(ResManager.loadKDString("%s正在PC端编辑该记录，请稍后再试。",
                    "NotGACApplyListPlugin_2"
                    , "sihc-soefam-formplugin", mutexDys[0].getString("user.name")));
        } else {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("%s正在移动端编辑该记录，请稍后再试。", "NotGACApplyListPlugin_3",
                            "sihc-soefam-formplugin", mutexDys[0].getString("user.name")));
        }
        args.setCancel(true);
    }
}
