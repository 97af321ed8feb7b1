package kd.sihc.soefam.business.formservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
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
        // A denial cancels the opening before the page shows, and the message names pageName.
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
        // A null id opens a new bill in add mode, and any id opens that bill in view mode.
        showParameter.setStatus(pkId == null ? OperationStatus.ADDNEW : OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "childViewClose"));
        return showParameter;
    }

    /**
     * The visa process steps (base data) that a visa application (business type "1") lists, each a row.
     */
    private static final String VISA_PROCESS = "soefam_visaprocess";

    private static final String VISA_ENTRY = "visaprocessentity";

    /**
     * The credential type of the resident identity card among the person's credentials (hrpi_percre).
     */
    private static final String ID_CARD_TYPE = "1010";

    /**
     * The weights and check characters of an 18-character resident identity number.
     */
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    /**
     * The weighted sum of the first 17 digits, mod 11, indexes this string. For example, a sum of
     * 100 gives 100 % 11 = 1, so the 18th character must be ID_CHECKS.charAt(1), which is '0'.
     */
    private static final String ID_CHECKS = "10X98765432";

    /**
     * One visa row a visa process step, in the steps' number order; a step keeps the check its row had.
     */
    public void dealVisaEntity(IFormView view) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(VISA_ENTRY);
        // The ticks are read before clear, which drops the rows and the ticks with them.
        Map<Long, Boolean> checked = new HashMap<>();
        rows.forEach(row -> checked.put(DynamicObject.toLong(row.get("visaprocess")), row.getBoolean("ischecked")));
        rows.clear();
        // All steps are listed, in number order. A step no longer in the base data loses its row,
        // and a new step starts unchecked.
        for (DynamicObject step : BusinessDataServiceHelper.load(VISA_PROCESS, "id,number,name", new QFilter[0], "number")) {
            DynamicObject row = rows.addNew();
            row.set("visaprocess", step);
            row.set("ischecked", checked.getOrDefault(step.getLong("id"), Boolean.FALSE));
        }
    }

    /**
     * Fills the identity number from the applicant's resident identity card.
     */
    public void dealIdNo(IFormView view) {
        long personId = DynamicObject.toLong(view.getModel().getValue("person"));
        for (DynamicObject credential : HrmpExternalService.listAttachObjects(personId, "hrpi_percre")) {
            // String.valueOf lets the type id match whether it is stored as a number or as text.
            // The first identity card found wins, and a person with none keeps the current idno.
            if (ID_CARD_TYPE.equals(String.valueOf(credential.get("credentialstype_id")))) {
                view.getModel().setValue("idno", credential.getString("number"));
                return;
            }
        }
    }

    /**
     * An identity number that is not 17 digits and its check character is refused and cleared.
     */
    public void validNumber(IFormView view, String idNo) {
        // idNo must not be null. A lowercase x passes after upper-casing.
        String number = idNo.trim().toUpperCase();
        // The form is checked first, so the digit loop and charAt(17) always run on 18 valid
        // characters.
        boolean valid = number.matches("\\d{17}[\\dX]");
        if (valid) {
            int sum = 0;
            for (int i = 0; i < ID_WEIGHTS.length; i++) {
                sum += (number.charAt(i) - '0') * ID_WEIGHTS[i];
            }
            valid = ID_CHECKS.charAt(sum % 11) == number.charAt(17);
        }
        if (!valid) {
            view.showErrorNotification(ResManager.loadKDString("证件号码“%s”格式不正确，请重新填写。", "ForApplyFormService_1",
                    "sihc-soefam-business", idNo));
            // The message shows the number as typed, before the field is cleared.
            view.getModel().setValue("idno", null);
        }
    }

    /**
     * A visa application (business type "1") shows its visa steps and identity number; another shows the
     * reason, certificate type and lending dates.
     */
    public void setBusFieldVisData(IFormView view) {
        // equals against the text "1" means only a string value "1" counts as a visa application.
        boolean visa = "1".equals(view.getModel().getValue("businesstype"));
        view.setVisible(visa, "visaprocessentityflex", "idnoflex");
        view.setVisible(!visa, "abrreasonprivateflex", "concerttypeflex", "planlenddateflex", "planreturndateflex",
                "applyreasonflex");
    }

    /**
     * A material card offers its upload only where its template must be uploaded, and the materials show only
     * where one must be.
     */
    public void setFaMaterialVis(IFormView view) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity("famaterialentity");
        CardEntry cards = view.getControl("famaterialentity");
        boolean anyMust = false;
        // Rows and cards share an index, so row i's flag sets card i's upload field.
        for (int index = 0; index < rows.size(); index++) {
            boolean must = "1".equals(rows.get(index).getString("famaterialtpl.ismustupload"));
            cards.setChildVisible(must, index, "famaterialatt");
            anyMust |= must;
        }
        // With no rows, or none that must be uploaded, the materials panel is hidden.
        view.setVisible(anyMust, "famaterialentityflex");
    }

    /**
     * The receiving method decides the fields shown: "1" (mail) the mailing fields, "2" (by another) the
     * substitute recipient.
     */
    public void setCertMetVis(IFormView view) {
        // An empty method becomes "null" and shows neither group.
        String method = String.valueOf(view.getModel().getValue("certrecmethod"));
        view.setVisible("1".equals(method), "countryflex", "mailaddressflex", "recipientflex", "telephoneflex");
        view.setVisible("2".equals(method), "subrecipientflex");
    }
}
