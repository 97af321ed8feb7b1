package kd.sihc.soefam.business.formservice.faapplication;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.business.formservice.CodeRuleService;
import kd.sihc.soefam.business.formservice.ForApplyFormService;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.enums.ForAffProcessStatusEnum;
import kd.sihc.soefam.common.utils.PermissionUtils;

/**
 * Shared handling of the application forms of every type (the apply form type "A", "B", "C" of the bill):
 * the applicant's fields, material rows, attachments and self-service defaults.
 */
public class FAApplicationService {

    private static final FaApplyQueryService FA_APPLY_QUERY_SERVICE = ServiceFactory.getService(FaApplyQueryService.class);

    /**
     * The fields filled from the applicant.
     */
    private static final String[] PERSON_FIELDS = {"person", "name", "number", "gender", "birthday", "politicalstatus",
            "nativeplace", "company", "adminorg", "position", "admorg", "filpermanage", "recpersontype"};

    /**
     * The fields of the previous applicant that switching clears on a not-going-abroad bill (A) and on a private
     * travel bill (B), where clearing the receiving method lets the form's own handler clear the mailing fields.
     */
    private static final String[] NOT_GAC_FIELDS = {"idno", "country", "mailaddress", "recipient", "telephone", "subrecipient"};

    private static final String[] PR_OUT_B_FIELDS = {"certrecmethod"};

    private static final String MATERIAL_ENTRY = "famaterialentity";

    private static final String MATERIAL_TEMPLATE = "soefam_famaterialtpl";

    /**
     * The material row's column that offers its template for download.
     */
    private static final String DOWNLOAD_FIELD = "downloadtpl";

    private static final String ATTACHMENT_PANEL = "attachmentpanel";

    /**
     * The uid suffix of an attachment's copy on the twin form (the self-service form and the managed one).
     */
    private static final String OTHER_SUFFIX = "-other";

    /**
     * The tab page of the printed application form, and the panel that shows its preview.
     */
    private static final String APPLY_FORM_TAB = "applyformtab";

    private static final String APPLY_FORM_PANEL = "applyformflex";

    /**
     * The tab page that shows the bill's handling insight.
     */
    private static final String INSIGHT_TAB = "insighttab";

    private static final String SELF_SUFFIX = "_self";

    /**
     * Selecting the application form's tab shows its print preview in the tab; selecting the insight tab shows the
     * bill's handling insight in it.
     */
    public static void tabSelectedHandle(TabSelectEvent tabSelectEvent, IFormView view) {
        if (APPLY_FORM_TAB.equals(tabSelectEvent.getTabKey())) {
            FormShowParameter showParameter = inContainer("soefam_printpreview", APPLY_FORM_PANEL, view);
            showParameter.setCustomParam("entityId", view.getEntityId());
            // The preview is told which entity's bill it shows and under which operation key.
            showParameter.setCustomParam("operateKey", APPLY_FORM_TAB);
            view.showForm(showParameter);
        } else if (INSIGHT_TAB.equals(tabSelectEvent.getTabKey())) {
            view.showForm(inContainer("soefam_handleinsight", INSIGHT_TAB, view));
        }
    }

    private static FormShowParameter inContainer(String formId, String targetKey, IFormView view) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        // A new bill gives id 0.
        showParameter.setCustomParam("id", DynamicObject.toLong(view.getModel().getValue("id")));
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        return showParameter;
    }

    /**
     * The application form's tab and the insight tab show only for a saved bill.
     */
    public static void setTabVisible(IFormView view) {
        // Id 0 means the bill is not saved yet.
        view.setVisible(DynamicObject.toLong(view.getModel().getValue("id")) != 0L, APPLY_FORM_TAB, INSIGHT_TAB);
    }

    /**
     * Clears the applicant's fields and material rows, common to every apply form type, and the fields of the apply
     * form type.
     */
    public static void clearFieldValue(IFormView view, String applyFormType) {
        // Type "C", or any other, clears no extra fields.
        String[] typeFields = "A".equals(applyFormType) ? NOT_GAC_FIELDS : "B".equals(applyFormType) ? PR_OUT_B_FIELDS : new String[0];
        for (String field : PERSON_FIELDS) {
            view.getModel().setValue(field, null);
        }
        for (String field : typeFields) {
            view.getModel().setValue(field, null);
        }
        // The materials belong to the previous applicant, so they go as well.
        view.getModel().getEntryEntity(MATERIAL_ENTRY).clear();
    }

    /**
     * Fills the applicant, company, org and position from the job, and the person's filing record with its
     * person type and managing org.
     */
    public static void personInfoAssignment(DynamicObject depEmp, IFormView view) {
        IDataModel model = view.getModel();
        model.setValue("person", depEmp.getDynamicObject("person"));
        model.setValue("company", depEmp.getDynamicObject("company"));
        model.setValue("adminorg", depEmp.getDynamicObject("adminorg"));
        model.setValue("position", depEmp.getDynamicObject("position"));
        // Only the first filing record of the person is used.
        DynamicObject[] filPersons = BusinessDataServiceHelper.load("soefam_filpermanage", "id,recpersontype,org",
                new QFilter[]{new QFilter("person.id", "=", depEmp.getLong("person.id"))});
        // With no filing record, the filing fields keep their values.
        if (filPersons.length != 0) {
            model.setValue("filpermanage", filPersons[0]);
            model.setValue("recpersontype", filPersons[0].getDynamicObject("recpersontype"));
            model.setValue("admorg", filPersons[0].getDynamicObject("org"));
        }
    }

    /**
     * Fills the applicant's name, number, gender and birthday from the HR person, and the political status
     * and native place from the person's region record.
     */
    public static void personBaseInfoAssignment(IFormView view, DynamicObject person) {
        if (person == null) {
            return;
        }
        // The stored person is preferred; the passed object is used only when none is stored under
        // its id.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(person.getPkValue(), "hrpi_person");
        DynamicObject source = stored == null ? person : stored;
        IDataModel model = view.getModel();
        model.setValue("name", source.getString("name"));
        model.setValue("number", source.getString("number"));
        model.setValue("gender", source.get("gender"));
        model.setValue("birthday", source.get("birthday"));
        DynamicObject[] regions = HrmpExternalService.listAttachObjects(source.getLong("id"), "hrpi_perregion");
        // Only the first region record is used. With none, political status and native place keep
        // their values.
        if (regions.length != 0) {
            model.setValue("politicalstatus", regions[0].get("politicalstatus"));
            model.setValue("nativeplace", regions[0].get("nativeplace"));
        }
    }

    /**
     * Fills the mailing fields from the person's contact record: the person receives at that address.
     */
    public static void setContactInfo(IFormView view, DynamicObject person) {
        DynamicObject[] contacts = HrmpExternalService.listAttachObjects(person.getLong("id"), "hrpi_percontact");
        IDataModel model = view.getModel();
        // The recipient is set even when the person has no contact record.
        model.setValue("recipient", person.getString("name"));
        if (contacts.length != 0) {
            model.setValue("country", contacts[0].get("country"));
            model.setValue("mailaddress", contacts[0].get("address"));
            model.setValue("telephone", contacts[0].get("phone"));
        }
    }

    /**
     * One material row a material template of that type, in place of the rows there were.
     */
    public static void faMaterialAssignment(IFormView view, String materialType) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(MATERIAL_ENTRY);
        rows.clear();
        // A type with no templates leaves the entry empty.
        for (DynamicObject template : BusinessDataServiceHelper.load(MATERIAL_TEMPLATE, "id,name,ismustupload",
                new QFilter[]{new QFilter("type", "=", materialType)})) {
            rows.addNew().set("famaterialtpl", template);
        }
        // Runs after the rows exist, so each new row gets its file name.
        faMaterialDownload(view);
    }

    /**
     * As {@link #faMaterialAssignment}, then the materials section shows only when a material must be given.
     */
    public static void faMaterialAssignmentMob(IFormView view, String materialType) {
        faMaterialAssignment(view, materialType);
        boolean anyMust = view.getModel().getEntryEntity(MATERIAL_ENTRY).stream()
                .anyMatch(row -> "1".equals(row.getString("famaterialtpl.ismustupload")));
        view.setVisible(anyMust, "famaterialentityflex");
    }

    /**
     * Each material row offers its template's file, by name, for download.
     */
    public static void faMaterialDownload(IFormView view) {
        for (DynamicObject row : view.getModel().getEntryEntity(MATERIAL_ENTRY)) {
            List<Map<String, Object>> files = templateFiles(row);
            // Only the first file is offered. A template with no file leaves the cell empty.
            row.set(DOWNLOAD_FIELD, files.isEmpty() ? null : files.get(0).get("name"));
        }
    }

    /**
     * A click on a material row's download cell downloads its template's file.
     */
    public static void downFAMaterial(CellClickEvent cellClickEvent, IFormView view) {
        int row = cellClickEvent.getRow();
        // Clicks on other columns, or on a row index below 0, are ignored.
        if (!DOWNLOAD_FIELD.equals(cellClickEvent.getFieldKey()) || row < 0) {
            return;
        }
        List<Map<String, Object>> files = templateFiles(view.getModel().getEntryEntity(MATERIAL_ENTRY).get(row));
        if (!files.isEmpty()) {
            view.download((String) files.get(0).get("url"));
        }
    }

    private static List<Map<String, Object>> templateFiles(DynamicObject materialRow) {
        DynamicObject template = materialRow.getDynamicObject("famaterialtpl");
        return template == null ? new ArrayList<>()
                : AttachmentServiceHelper.getAttachments(MATERIAL_TEMPLATE, template.getPkValue(), "materialattachment");
    }

    /**
     * The guide button opens the application guide of the bill's apply form type.
     */
    public static void clickHandle(EventObject evt, IFormView view) {
        if ("viewinstruction".equals(((Control) evt.getSource()).getKey())) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("soefam_instruction");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("applyformtype", view.getModel().getValue("applyformtype"));
            view.showForm(showParameter);
        }
    }

    /**
     * After a save or submit the attachments reach the twin form; terminating the process of a saved bill opens its
     * dialog, which calls the plug-in back with terProcess, for a bill the list would terminate (待提交申请/申请审批中).
     */
    public static void afterDoOperationFormHandle(AfterDoOperationEventArgs args, IFormView view, AbstractFormPlugin plugin) {
        // A failed operation, or one with no result, does nothing.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            synAttachment(view);
        } else if ("donothing_termination".equals(operateKey)) {
            DynamicObject bill = FA_APPLY_QUERY_SERVICE.getFaBillById(DynamicObject.toLong(view.getModel().getValue("id")));
            if (bill == null) {
                return;
            }
            String processStatus = bill.getString("processstatus");
            // A missing status, or a completed or terminated process, cannot be terminated.
            if (processStatus == null || ForAffProcessStatusEnum.STATUS_COMP.getKey().equals(processStatus)
                    || ForAffProcessStatusEnum.STATUS_TERM.getKey().equals(processStatus)) {
                view.showTipNotification(ResManager.loadKDString("只可终止流程状态=待提交申请/申请审批中的单据。",
                        "NotGACApplyListPlugin_1", "sihc-soefam-formplugin"));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("soefam_terfaprocess");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("id", view.getModel().getValue("id"));
            // The dialog's closing returns to the plug-in under the key "terProcess".
            showParameter.setCloseCallBack(new CloseCallBack(plugin, "terProcess"));
            view.showForm(showParameter);
        }
    }

    /**
     * Copies the bill's attachments that the twin form lacks to it, under the uid with "-other".
     */
    public static void synAttachment(IFormView view) {
        Object pkId = view.getModel().getValue("id");
        // The twin is the same entity with "_self" added or removed; for example, "x_self" pairs
        // with "x".
        String twinFormId = twinFormId(view.getEntityId());
        List<Map<String, Object>> copies = new ArrayList<>();
        for (Map<String, Object> attachment : AttachmentServiceHelper.getAttachments(view.getEntityId(), pkId, ATTACHMENT_PANEL)) {
            String uid = String.valueOf(attachment.get("uid"));
            // Copies themselves are never copied again, and an original whose "-other" copy
            // already exists is skipped. So "abc" is copied once, as "abc-other".
            if (!uid.contains(OTHER_SUFFIX) && BusinessDataServiceHelper.loadSingle(uid + OTHER_SUFFIX,
                    AttachmentServiceHelper.ENTITY) == null) {
                // A new map, so the source attachment keeps its uid.
                Map<String, Object> copy = new HashMap<>(attachment);
                copy.put("uid", uid + OTHER_SUFFIX);
                copies.add(copy);
            }
        }
        // All copies go up to the twin form under the same bill id and panel.
        AttachmentServiceHelper.upload(twinFormId, pkId, ATTACHMENT_PANEL, copies);
    }

    /**
     * Removing an attachment removes its twin on the other form.
     */
    public static void afterRemoveHandle(UploadEvent evt, IFormView view) {
        for (Object url : evt.getUrls()) {
            String uid = String.valueOf(((Map<?, ?>) url).get("uid"));
            // The twin uid is worked out either way: "abc-other" gives "abc", and "abc" gives
            // "abc-other".
            String twinUid = uid.contains(OTHER_SUFFIX) ? uid.replace(OTHER_SUFFIX, "") : uid + OTHER_SUFFIX;
            AttachmentServiceHelper.remove(twinFormId(view.getEntityId()), view.getModel().getValue("id"), twinUid);
        }
    }

    private static String twinFormId(String entityId) {
        return entityId.endsWith(SELF_SUFFIX) ? entityId.substring(0, entityId.length() - SELF_SUFFIX.length())
                : entityId + SELF_SUFFIX;
    }

    /**
     * A bill opens from the list only for a user who may view the list's bills.
     */
    public static void isCanBeViewed(HyperLinkClickArgs args, ListView view) {
        if (!PermissionUtils.checkPermission(view.getBillFormId(), ForApplyFormService.VIEW_PERM_ITEM)) {
            view.showErrorNotification(ResManager.loadKDString("无查看权限。", "FAApplicationService_0", "sihc-soefam-business"));
            args.setCancel(true);
        }
    }

    /**
     * The self-service list shows the current user's own applications only.
     */
    public static void selfSetFilterHandle(SetFilterEvent evt) {
        // Each bill is filtered on its applicant's person id.
        evt.getQFilters().add(new QFilter("person.id", "=", currentPersonId()));
    }

    /**
     * The public business self-service list shows the applications the current user created or is a visitor on.
     */
    public static void onBusSelfSetFilterHandle(SetFilterEvent evt) {
        // A bill shows if the user created it, or if the user's person is on any domestic visitor
        // row.
        evt.getQFilters().add(new QFilter("creator.id", "=", RequestContext.get().getCurrUserId())
                .or(new QFilter("vispersonentity.visperson.id", "=", currentPersonId())));
    }

    @SuppressWarnings("unchecked")
    private static Long currentPersonId() {
        Map<String, Object> personModel = HrmpExternalService.getPersonModelId();
        // When the person lookup fails, this falls back to id 0 instead of null.
        return Boolean.TRUE.equals(personModel.get("success"))
                ? ((Map<String, Long>) personModel.get("data")).get("person") : Long.valueOf(0L);
    }

    /**
     * Marks every value of the entry's rows unchanged.
     */
    public static void setEntryNotChanged(DynamicObject dataEntity, String entryKey) {
        for (DynamicObject row : dataEntity.getDynamicObjectCollection(entryKey)) {
            DataEntityState state = row.getDataEntityState();
            for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                // Every property of each row is reset, so the entry no longer counts as a business
                // change.
                state.setBizChanged(property.getOrdinal(), false);
            }
        }
    }

    /**
     * A new self-service bill gets a number from the entity's code rule and the current user as applicant.
     */
    @SuppressWarnings("unchecked")
    public static void selfBeforeBindDataHandle(IFormView view, String entityNumber) {
        IDataModel model = view.getModel();
        // A saved bill keeps its values.
        if (DynamicObject.toLong(model.getValue("id")) != 0L) {
            return;
        }
        // A number already set is kept.
        if (model.getValue("billno") == null) {
            model.setValue("billno", CodeRuleService.getNumber(entityNumber, model.getDataEntity()));
        }
        Map<String, Object> personModel = HrmpExternalService.getPersonModelId();
        // With no person found for the user, the org and job stay empty.
        if (!Boolean.TRUE.equals(personModel.get("success"))) {
            return;
        }
        Long depEmpId = ((Map<String, Long>) personModel.get("data")).get("depemp");
        // The data may carry no job id; in that case nothing is loaded.
        DynamicObject depEmp = depEmpId == null ? null : BusinessDataServiceHelper.loadSingle(depEmpId, "hrpi_depemp");
        if (depEmp != null) {
            model.setValue("org", depEmp.getDynamicObject("org"));
            model.setValue("depemp", depEmp);
        }
    }

    /**
     * A self-service private travel application is not saved or submitted while the applicant has another in
     * progress.
     */
    public static void prSelfBeforeDoOperationFormHandle(BeforeDoOperationEventArgs args, IFormView view) {
        refuseSameApplicant(args, view, "B", ResManager.loadKDString("您当前已有进行中的因私出国（境）申请单“%s”，不能再次发起申请。",
                "PROutBApplySelfListPlugin_0", "sihc-soefam-formplugin"));
    }

    /**
     * Opens the applicant's person page of the bill.
     */
    public static void showMobPersonInfoPage(IFormView view) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("soefam_personinfo_m");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("id", DynamicObject.toLong(view.getModel().getValue("id")));
        view.showForm(showParameter);
    }

    /**
     * The approval and handling tabs of a public business abroad application show only for a saved bill.
     */
    public static void setOnBusTabVisible(IFormView view) {
        view.setVisible(DynamicObject.toLong(view.getModel().getValue("id")) != 0L, "approvaltab", "insighttab");
    }

    /**
     * The bill form of the application, chosen by its form type, opened on it.
     */
    public static BillShowParameter getBillShowParameter(Long faId) {
        DynamicObject application = BusinessDataServiceHelper.loadSingle(faId, "soefam_faapplication");
        String applyFormType = application == null ? null : application.getString("applyformtype");
        BillShowParameter parameter = new BillShowParameter();
        // "A" and "C" get their own forms. Any other type, or a bill that does not load, opens
        // soefam_proutbapply.
        parameter.setFormId("A".equals(applyFormType) ? "soefam_notgacapply"
                : "C".equals(applyFormType) ? "soefam_onbusabroad" : "soefam_proutbapply");
        parameter.setPkId(faId);
        return parameter;
    }

    /**
     * A self-service not-going-abroad application is not saved or submitted while the applicant has another in
     * progress.
     */
    public static void notGacSelfBeforeDoOperationFormHandle(BeforeDoOperationEventArgs args, IFormView view) {
        refuseSameApplicant(args, view, "A", ResManager.loadKDString("您当前已有进行中的不出国（境）申请单“%s”，不能再次发起申请。",
                "NotGACApplySelfListPlugin_1", "sihc-soefam-formplugin"));
    }

    /**
     * Cancels a save or submit, with the message formatted with the other bill's number, while the applicant has
     * another application of that type in progress.
     */
    private static void refuseSameApplicant(BeforeDoOperationEventArgs args, IFormView view, String applyFormType, String message) {
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        long personId = DynamicObject.toLong(view.getModel().getDataEntity().get("person.id"));
        // Only save and submit are checked, and only when the bill has an applicant.
        if (!"save".equals(operateKey) && !"submit".equals(operateKey) || personId == 0L) {
            return;
        }
        DynamicObject sameApplicantBill = FA_APPLY_QUERY_SERVICE.isExistSameApplicant(personId, applyFormType,
                DynamicObject.toLong(view.getModel().getValue("id")));
        if (sameApplicantBill != null) {
            // The %s takes the other bill's number.
            view.showErrorNotification(String.format(message, sameApplicantBill.getString("billno")));
            args.setCancel(true);
        }
    }
}
