package kd.sihc.soefam.business.formservice;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.sihc.soefam.common.utils.PermissionUtils;

/**
 * Shared handling of the mobile application forms.
 */
public class ForApplyFormService {

    /**
     * The mobile page that reports how an application went.
     */
    public static final String APPLY_FEEDBACK_PAGE = "soefam_applyfeedback_m";

    /**
     * The permission item of viewing.
     */
    public static final String VIEW_PERM_ITEM = "47150e89000000ac";

    /**
     * Keeps the page shut, with a message, when the user may not view the entity.
     */
    public void queryPermission(PreOpenFormEventArgs args, String entityNumber, String pageName) {
        if (!PermissionUtils.checkPermission(entityNumber, VIEW_PERM_ITEM)) {
            args.setCancel(true);
            args.setCancelMessage(ResManager.loadKDString("您没有“%s”的查看权限，请联系管理员。", "ForApplyFormService_0",
                    "sihc-soefam-business", pageName));
        }
    }

    /**
     * The feedback page: pageType "1" deleted, "2" submitted, other values failed; pageNumber is the form that
     * its add button opens, prompt its text and id the bill; closing it calls back childViewClose.
     */
    public MobileFormShowParameter getApplyFeedbackShowParam(Long pkId, String pageType, String pageNumber, String prompt,
            Object plugin) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(APPLY_FEEDBACK_PAGE);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("id", pkId);
        showParameter.setCustomParam("pageType", pageType);
        showParameter.setCustomParam("pageNumber", pageNumber);
        showParameter.setCustomParam("prompt", prompt);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "childViewClose"));
        return showParameter;
    }

    /**
     * A mobile bill page: a new bill without an id, else that bill in view; closing it calls back
     * childViewClose.
     */
    public MobileBillShowParameter getMobileShowParameter(String pageNumber, Long pkId, ShowType showType, Object plugin) {
        MobileBillShowParameter showParameter = new MobileBillShowParameter();
        showParameter.setFormId(pageNumber);
        showParameter.setPkId(pkId);
        showParameter.setStatus(pkId == null ? OperationStatus.ADDNEW : OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "childViewClose"));
        return showParameter;
    }
}
