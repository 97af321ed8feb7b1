/*
 * Handles clicks on the applicant-name link in the overseas-travel application list. The click is
 * cancelled when a "modify" lock on the chosen row is held through the counterpart form: the
 * self-service form when this list shows the managed bills, and the managed form otherwise.
 * FAApplicationService.isCanBeViewed then gets the click in both cases.
 */
package kd.sihc.soefam.formplugin.web.proutbapply;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin;
import kd.sihc.soefam.business.application.service.lock.LockApplicationService;
import kd.sihc.soefam.business.formservice.faapplication.FAApplicationService;

/**
 * @description soe因私出国境管理-出国（境）申请列表
 */
public class PROutBApplyListPlugin extends HRDynamicListBasePlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        //获取当前点击的字段
        String fieldName = args.getFieldName();
        ListView view = (ListView) this.getView();
        // Only the person_name link is checked, and only against the row under the cursor, so each
        // check covers exactly one primary key.
        if ("person_name".equals(fieldName)) {
            if (view.getBillFormId().equals("soefam_proutbapply")) {
                DynamicObject[] mutexDys = LockApplicationService.checkHasMutex("soefam_proutbapply_self", Collections
                        .singletonList(view.getCurrentSelectedRowInfo().getPrimaryKeyValue()), "modify");
                mutexMessage(args, mutexDys);
            } else {
                DynamicObject[] mutexDys = LockApplicationService.checkHasMutex("soefam_proutbapply", Collections
                        .singletonList(view.getCurrentSelectedRowInfo().getPrimaryKeyValue()), "modify");
                mutexMessage(args, mutexDys);
            }
            FAApplicationService.isCanBeViewed(args,view);
        }
    }

    /**
     * Reports the first lock holder found, if any, and cancels the click; a null or empty array
     * leaves the click untouched.
     */
    public void mutexMessage(HyperLinkClickArgs args, DynamicObject[] mutexDys) {
        if (mutexDys != null && mutexDys.length != 0) {
            String client = mutexDys[0].getString("client");
            // The lock row's client value decides the wording: "web" is reported as PC editing,
            // and any other value as mobile editing.
            if ("web".equals(client)) {
                this.getView().showErrorNotification(ResManager.loadKDString("%s正在PC端编辑该记录，请稍后再试。", "NotGACApplyListPlugin_2", "sihc-soefam-formplugin", new Object[]{mutexDys[0].getString("user.name")}));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("%s正在移动端编辑该记录，请稍后再试。", "NotGACApplyListPlugin_3", "sihc-soefam-formplugin", new Object[]{mutexDys[0].getString("user.name")}));
            }
            args.setCancel(true);
        }
    }
}
