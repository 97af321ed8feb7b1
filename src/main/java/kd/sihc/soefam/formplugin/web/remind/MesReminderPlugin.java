package kd.sihc.soefam.formplugin.web.remind;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.application.service.tempmanage.ITempManageParser;
import kd.sihc.soebs.business.domain.message.ReminderMessageService;
import kd.sihc.soebs.business.domain.tempmanage.impl.EmailMessageImpl;
import kd.sihc.soebs.business.domain.tempmanage.impl.OtherMessageImpl;
import kd.sihc.soebs.business.form.SoeAbstractFormPlugin;
import kd.sihc.soebs.business.form.events.BeforeCheckAuthorEventArgs;
import kd.sihc.soebs.business.form.events.PreAfterDoOperationEventArgs;
import kd.sihc.soebs.business.formservice.MsgTemplateFormService;
import kd.sihc.soebs.business.queryservice.MsgTemplateQueryService;
import kd.sihc.soebs.business.queryservice.TempManageQueryService;
import kd.sihc.soebs.common.constants.MsgTemplateConstants;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;
import kd.sihc.soebs.common.constants.dto.message.MsgRecordDTO;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.business.domain.messagerecord.MessageRecordDomainService;
import kd.sihc.soefam.business.formservice.MesReminderFormService;
import kd.sihc.soefam.business.formservice.SelectPersonFormService;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.certificate.CertOperateKeyConstants;
import kd.sihc.soefam.common.constants.certificate.MesReminderConstants;
import kd.sihc.soefam.common.enums.CertManageStatusEnum;
import kd.sihc.soefam.common.enums.CertStockStatusEnum;
import kd.sihc.soefam.common.enums.MesReminderNameEnum;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 消息提醒弹窗
 */
public class MesReminderPlugin extends SoeAbstractFormPlugin
        implements BeforeF7SelectListener, MesReminderConstants, MsgTemplateConstants, CertOperateKeyConstants {

    private static final Log LOG = LogFactory.getLog(MesReminderPlugin.class);
    /**
     * Services are fetched once per class and shared by every instance; the template and variable
     * query services come from the soebs factory, and the other three from the soefam factory.
     */
    private static final MesReminderFormService MES_REMINDER_FORM_SERVICE = ServiceFactory.getService(MesReminderFormService.class);
    private static final SelectPersonFormService SELECT_PERSON_FORM_SERVICE = ServiceFactory.getService(SelectPersonFormService.class);
    private static final CertificateQueryService CERTIFICATE_QUERY_SERVICE = ServiceFactory.getService(CertificateQueryService.class);
    private static final TempManageQueryService TEMP_MANAGE_QUERY_SERVICE = kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(TempManageQueryService.class);
    private static final MsgTemplateQueryService MSG_TEMPLATE_QUERY_SERVICE = kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(MsgTemplateQueryService.class);
    /**
     * 消息记录域服务
     */
    private final MessageRecordDomainService MSG_RECORD_DOMAIN_SERVICE = kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(MessageRecordDomainService.class);

    /**
     * 变量的标签集合
     */
    private Map<String, String> labelVariableMap = Maps.newHashMap();

    /**
     * Both preview controls are registered for clicks, and click handles them the same way; the F7
     * hook on the template field lets beforeF7Select restrict which templates can be picked.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("previewlbl", "vectorap");
        BasedataEdit msgTem = getControl("msgtemplate");
        msgTem.addBeforeF7SelectListener(this);
    }

    /**
     * The window caption is the description of the MesReminderNameEnum entry whose key equals the
     * operation type passed in by the opener.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter formShowParameter = args.getFormShowParameter();
        String opType = formShowParameter.getCustomParam("parameteroptype");
        formShowParameter.setCaption(MesReminderNameEnum.valueByKey(opType).getDesc());
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // 人员信息分录
        String opType = this.getView().getFormShowParameter().getCustomParam("parameteroptype");
        Object custom = this.getView().getFormShowParameter().getCustomParam("id");
        List<Long> certIds = new ArrayList<>(16);
        // The "id" parameter arrives either as a ready list or as a single value whose text is
        // parsed as a long, so a single id 42 becomes the list [42].
        if (custom instanceof List) {
            certIds = this.getView().getFormShowParameter().getCustomParam("id");
        } else {
            Object customParam = this.getView().getFormShowParameter().getCustomParam("id");
            certIds.add(Long.parseLong(customParam.toString()));
        }
        // Opens the person-selection form for these certificate ids, using the operation type and
        // the "selectperflex" key, before any template is chosen.
        FormShowParameter formShowParameter = MES_REMINDER_FORM_SERVICE.getFormShowParameter(this.getView(), opType, "soefam_selectperson", "selectperflex", null, certIds);
        this.getView().showForm(formShowParameter);
        // setDefTemplate has to run before setMesModule, because setMesModule reads the template
        // that setDefTemplate writes into the "msgtemplate" field.
        setDefTemplate(opType);
        setMesModule();
    }

    /**
     * F7选择监听
     *
     * @param beforeF7SelectEvent F7选择事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        String opType = this.getView().getFormShowParameter().getCustomParam("parameteroptype");
        // 消息模板过滤
        if (HRStringUtils.equals("msgtemplate", fieldKey)) {
            // When the permission service gives no result, tempIds stays empty and the F7 is
            // filtered on an empty id list. Otherwise it holds the templates of the permitted
            // organizations for the scene mapped from the operation type, which is the same query
            // setDefTemplate uses for the default.
            List<Long> userOrgFilter = getUserOrgFilter();
            List<Long> tempIds = new ArrayList<>(16);
            if (userOrgFilter != null) {
                QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("soebs_msgtemplate", userOrgFilter, true);
                Long useId = MesReminderFormService.STATUS_NUMBER_MAPPING.get(opType);
                DynamicObject[] result = MSG_TEMPLATE_QUERY_SERVICE.queryMsgTemplate(qFilter, useId);
                tempIds = Arrays.stream(result).map(res -> res.getLong("id")).collect(Collectors.toList());
            }
            // The id filter is added to the event's custom filters next to any already there.
            QFilter qFilter = new QFilter("id", "in", tempIds);
            beforeF7SelectEvent.getCustomQFilters().add(qFilter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the precheck operation is validated here. Checks run in a fixed order, and the
        // first failure cancels the operation and returns, so one attempt shows at most one
        // message.
        if ("sihc_precheck".equals(operateKey)) {
            // An email body longer than 10000 characters fails first; checkRichTextEditor has
            // already shown the error by the time null comes back.
            RichTextEditor emailRichText = checkRichTextEditor();
            if (emailRichText == null) {
                args.setCancel(true);
                return;
            }
            // Next come the subject, SMS and system length limits; checkManRecord shows its own
            // error when it returns true.
            if (checkManRecord()) {
                args.setCancel(true);
                return;
            }

            boolean emailBool = getView().getModel().getDataEntity().getBoolean("email");
            boolean smsBool = getView().getModel().getDataEntity().getBoolean("sms");
            boolean sysBool = getView().getModel().getDataEntity().getBoolean("sys");

            // At least one of the three channel switches must be on before any body is checked.
            if (!emailBool && !smsBool && !sysBool) {
                getView().showTipNotification(ResManager.loadKDString("请按要求填写“通知方式”。", "MesReminderPlugin_1", "sihc-soefam-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            RichTextEditor email = getView().getControl("emailtemplate");
            String sms = getView().getModel().getDataEntity().getString("smstemplate");
            String sys = getView().getModel().getDataEntity().getString("systemplate");
            // num counts each switched-on channel whose body is blank. For example, email and SMS
            // on with both bodies empty gives num 2 and the message carrying the count, while a
            // single blank body gives the plain message; flag is true exactly when num is above
            // zero.
            boolean flag = false;
            int num = 0;
            // A missing email editor control counts as a blank email body.
            if (emailBool && (email == null || HRStringUtils.isEmpty(email.getText()))) {
                flag = true;
                num++;
            }
            if (smsBool && StringUtils.isEmpty(sms)) {
                flag = true;
                num++;
            }
            if (sysBool && StringUtils.isEmpty(sys)) {
                flag = true;
                num++;
            }
            if (flag) {
                String message;
                if (num > 1) {
                    message = String.format(ResManager.loadKDString("请按要求填写“正文（%s）”。", "MesReminderPlugin_7", "sihc-soefam-formplugin", new Object[0]), num);
                } else {
                    message = ResManager.loadKDString("请按要求填写“正文”。", "MesReminderPlugin_2", "sihc-soefam-formplugin", new Object[0]);
                }
                getView().showTipNotification(message);
                args.setCancel(true);
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Messages are built only when the send operation succeeded. The ids come from the page
        // cache, which doRemoveFailRow fills with the certificates that passed the precheck.
        if ("send".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
            List<Long> certIds = getCertIdList();
            String opType = this.getView().getFormShowParameter().getCustomParam("parameteroptype");
            // Certificates are reloaded with the status filters of the operation type, so any
            // whose status no longer matches drop out. If none remain, the parent view gets an
            // error and nothing is sent or recorded.
            DynamicObject[] certDynObj = getDynamicObjects(certIds, opType);
            if (certDynObj == null || certDynObj.length == 0) {
                if (getView().getParentView() != null) {
                    getView().getParentView().showErrorNotification(ResManager.loadKDString("操作失败，数据可能已被其他人处理。", "MesReminderPlugin_8", "sihc-soefam-formplugin", new Object[0]));
                }
                return;
            }
            // Groups the certificates into lists keyed the same way executePreOperation looks them
            // up by filperson id; setSendMessageListInfo builds one message per key and channel.
            Map<Long, List<DynamicObject>> certMap = SELECT_PERSON_FORM_SERVICE.getPerInfoMap(certDynObj);
            Long loginPersonId = getLoginPersonId();
            // Contact data is requested for every certificate's person plus the logged-in person;
            // the logged-in person's business email becomes the sender address in the message
            // parameters.
            Map<Long, List<Map<String, Object>>> perContact = getPerContactInfoMap(certDynObj, loginPersonId);
            // User ids are resolved only for persons that returned contact data, and an empty
            // contact map leads to a null set and a null user id map.
            Set<Long> personIdSet = MapUtils.isNotEmpty(perContact) ? perContact.keySet() : null;
            Map<Long, Long> perSysIdMap = getPerSysIdMap(personIdSet);
            RichTextEditor emailRichText = getView().getControl("emailtemplate");
            String emailTemplate = emailRichText.getText();
            String smsTemplate = getModel().getDataEntity().getString("smstemplate");
            String sysTemplate = getModel().getDataEntity().getString("systemplate");
            boolean email = getView().getModel().getDataEntity().getBoolean("email");
            boolean sms = getView().getModel().getDataEntity().getBoolean("sms");
            boolean sys = getView().getModel().getDataEntity().getBoolean("sys");
            List<MessageContentDO> messageContentDOList = new ArrayList<>(10);
            // Each checked channel appends its messages to the shared list. Email uses the email
            // parser, SMS and system messages use the other parser, and only the system channel
            // receives the person-to-user map.
            if (email) {
                ITempManageParser emailMessageParser = new EmailMessageImpl();
                this.setSendMessageListInfo(emailMessageParser, certMap, null, loginPersonId, perContact, messageContentDOList, emailTemplate, MessageChannels.EMAIL);
            }
            if (sms) {
                ITempManageParser otherMessageParser = new OtherMessageImpl();
                this.setSendMessageListInfo(otherMessageParser, certMap, null, loginPersonId, perContact, messageContentDOList, smsTemplate, MessageChannels.SMS);
            }
            if (sys) {
                ITempManageParser otherMessageParser = new OtherMessageImpl();
                this.setSendMessageListInfo(otherMessageParser, certMap, perSysIdMap, loginPersonId, perContact, messageContentDOList, sysTemplate, MessageChannels.MC);
            }
            String pushScene = getView().getFormShowParameter().getCustomParam("parameteroptype");
            // The push scene is the operation type. Records are saved before the batch send, and
            // afterwards they are updated with the DTOs the send returns.
            List<MsgRecordDTO> msgRecordDTOList = MSG_RECORD_DOMAIN_SERVICE.getMsgRecordDTOS(messageContentDOList, pushScene);
            MSG_RECORD_DOMAIN_SERVICE.saveMessageByMsgIds(msgRecordDTOList);
            List<MsgRecordDTO> msgRecordDTOs = ReminderMessageService.batchSendMessage(messageContentDOList);
            MSG_RECORD_DOMAIN_SERVICE.updateIntoStorage(msgRecordDTOs);
            // Success is reported on the parent view, and only when one exists.
            if (getView().getParentView() != null) {
                getView().getParentView().showSuccessNotification(ResManager.loadKDString("操作成功。", "MesReminderPlugin_9", "sihc-soefam-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 获取证签信息
     *
     * @param certIds 证签的id集合
     * @param opType  操作类型
     * @return 证签信息
     */
    private DynamicObject[] getDynamicObjects(List<Long> certIds, String opType) {
        // Each operation type chooses the stock and management status keys to filter on, and types
        // that add no management status pass an empty list. Any other type leaves the result null,
        // which afterDoOperation treats as having no certificates.
        DynamicObject[] certDynObj = null;
        List<String> manStatus = new ArrayList<>(8);
        List<String> stockStatus = new ArrayList<>(8);
        if ("instoreremin".equals(opType)) {
            stockStatus.add(CertStockStatusEnum.STATUS_NOTIN.getKey());
            certDynObj = CERTIFICATE_QUERY_SERVICE.queryCertificateById("id,filperson,concerttype", certIds, manStatus, stockStatus, null);
        } else if ("recremain".equals(opType)) {
            stockStatus.add(CertStockStatusEnum.STATUS_IN.getKey());
            stockStatus.add(CertStockStatusEnum.STATUS_TOOUT.getKey());
            manStatus.add(CertManageStatusEnum.STATUS_TOLENTOUT.getKey());
            certDynObj = CERTIFICATE_QUERY_SERVICE.queryCertificateById("id,filperson,concerttype", certIds, manStatus, stockStatus, null);
        } else if ("returnremain".equals(opType)) {
            stockStatus.add(CertStockStatusEnum.STATUS_IN.getKey());
            stockStatus.add(CertStockStatusEnum.STATUS_TOOUT.getKey());
            manStatus.add(CertManageStatusEnum.STATUS_TORETURN.getKey());
            certDynObj = CERTIFICATE_QUERY_SERVICE.queryCertificateById("id,filperson,concerttype", certIds, manStatus, stockStatus, null);
        } else if ("repremain".equals(opType)) {
            stockStatus.add(CertStockStatusEnum.STATUS_IN.getKey());
            stockStatus.add(CertStockStatusEnum.STATUS_TOOUT.getKey());
            // This type alone adds no management status and passes "0" as the last query argument.
            certDynObj = CERTIFICATE_QUERY_SERVICE.queryCertificateById("id,filperson,concerttype", certIds, manStatus, stockStatus, "0");
        } else if ("outremain".equals(opType)) {
            stockStatus.add(CertStockStatusEnum.STATUS_TOOUT.getKey());
            manStatus.add(CertManageStatusEnum.STATUS_SAVE.getKey());
            manStatus.add(CertManageStatusEnum.STATUS_TOLENTOUT.getKey());
            certDynObj = CERTIFICATE_QUERY_SERVICE.queryCertificateById("id,filperson,concerttype", certIds, manStatus, stockStatus, null);
        }
        return certDynObj;
    }

    /**
     * 属性改变时触发
     *
     * @param propertyChangedArgs -
     */
    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        String name = propertyChangedArgs.getProperty().getName();
        // Choosing another template reloads all message fields from it. Each channel switch shows
        // or hides its own tab.
        switch (name) {
            case "msgtemplate":
                this.setMesModule();
                break;
            // The email switch also makes the subject mandatory while email is on and optional
            // when it is off.
            case "email":
                boolean email = this.getView().getModel().getDataEntity().getBoolean("email");
                FieldEdit control = this.getView().getControl("emailtheme");
                if (email) {
                    this.getView().setVisible(true, new String[]{"ematabpage"});
                    control.setMustInput(true);
                } else {
                    this.getView().setVisible(false, new String[]{"ematabpage"});
                    control.setMustInput(false);
                }
                break;
            case "sms":
                boolean sms = this.getView().getModel().getDataEntity().getBoolean("sms");
                if (sms) {
                    this.getView().setVisible(true, new String[]{"smstabpage"});
                } else {
                    this.getView().setVisible(false, new String[]{"smstabpage"});
                }
                break;
            case "sys":
                boolean sys = this.getView().getModel().getDataEntity().getBoolean("sys");
                if (sys) {
                    this.getView().setVisible(true, new String[]{"systabpage"});
                } else {
                    this.getView().setVisible(false, new String[]{"systabpage"});
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // Sets up the slide preview for this view once data is bound; click shows it later.
        MsgTemplateFormService.setSlidePreviewForm(this.getView());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        DynamicObject msgTempDynObj = this.getView().getModel().getDataEntity().getDynamicObject("msgtemplate");
        // The scene id is 0 when no template is chosen; the label lookups below search the
        // template variables of this scene.
        Long useSceneId = msgTempDynObj != null ? msgTempDynObj.getDynamicObject("usescene").getLong("id") : 0L;
        // For either preview control, the ids cached by the precheck are loaded. Nothing happens
        // when no certificates are found or when the email body is over its limit.
        if ("previewlbl".equals(control.getKey()) || "vectorap".equals(control.getKey())) {
            List<Long> certIds = getCertIdList();
            DynamicObject[] certDynObj = CERTIFICATE_QUERY_SERVICE.queryOrderNumById("id,filperson,concerttype", certIds, null);
            if (certDynObj == null || certDynObj.length == 0) {
                return;
            }
            RichTextEditor emailRichText = checkRichTextEditor();
            if (emailRichText == null) {
                return;
            }
            // executePreOperation has to fill the application cache before the preview is shown,
            // because the preview is opened straight after.
            executePreOperation(certDynObj, emailRichText);
            MsgTemplateFormService.showSlidePreviewForm(this.getView());
        } else if (control.getKey().startsWith("labelemail_")) {
            String[] splitString = control.getKey().split("_");
            DynamicObject[] dynamicObjects = TEMP_MANAGE_QUERY_SERVICE.queryVariablesNameByField(splitString[1], useSceneId);
            this.setRichTextClickLabel(dynamicObjects[0].getString("name"));
        } else if (control.getKey().startsWith("labelsms_")) {
            String[] splitString = control.getKey().split("_");
            DynamicObject[] dynamicObjects = TEMP_MANAGE_QUERY_SERVICE.queryVariablesNameByField(splitString[1], useSceneId);
            this.setMultiTextClickLabel(dynamicObjects[0].getString("name"), "smstemplate");
        } else if (control.getKey().startsWith("labelsys_")) {
            String[] splitString = control.getKey().split("_");
            DynamicObject[] dynamicObjects = TEMP_MANAGE_QUERY_SERVICE.queryVariablesNameByField(splitString[1], useSceneId);
            this.setMultiTextClickLabel(dynamicObjects[0].getString("name"), "systemplate");
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        // 前端构建的控件会通过这个事件来获取
        String key = args.getKey();
        // Any key starting with "label" gets a Vector control with this plugin as its click
        // listener, so clicks on labels built on the client reach click with their own key.
        if (key.startsWith("label")) {
            Vector vector = new Vector();
            vector.setKey(key);
            vector.setView(this.getView());
            vector.addClickListener(this);
            args.setControl(vector);
        }
    }

    /**
     * 消息询问-插件校验
     *
     * @param eventArgs 属性
     */
    @Override
    public void beforeCheckAuthor(BeforeCheckAuthorEventArgs eventArgs) {
        super.beforeCheckAuthor(eventArgs);
        String opType = this.getView().getFormShowParameter().getCustomParam("parameteroptype");
        // 操作前再次校验
        if ("sihc_precheck".equals(eventArgs.getOption().getOperateKey())) {
            if ("instoreremin".equals(opType)) {
                eventArgs.setOperationKey("instoreremin");
            } else if ("recremain".equals(opType)) {
                eventArgs.setOperationKey("recremain");
            } else if ("returnremain".equals(opType)) {
                eventArgs.setOperationKey("returnremain");
            } else if ("repremain".equals(opType)) {
                eventArgs.setOperationKey("repremain");
            } else if ("outremain".equals(opType)) {
                eventArgs.setOperationKey("outremain");
            }
            // The check targets soefam_certificate records and receives the cached ids only when
            // the list is non-empty.
            eventArgs.setEntityNumber("soefam_certificate");
            List<Long> certificateIdList = this.getCertIdList();
            if (certificateIdList != null && certificateIdList.size() > 0) {
                eventArgs.setIds(certificateIdList.toArray());
            }
        }
    }

    @Override
    public void preAfterDoOperation(PreAfterDoOperationEventArgs preAfterDoOperationEventArgs) {
        super.preAfterDoOperation(preAfterDoOperationEventArgs);
        // Sets the operation key to "send", the key afterDoOperation reacts to, and turns off the
        // display of partial failure reasons.
        preAfterDoOperationEventArgs.setOperationKey("send");
        preAfterDoOperationEventArgs.setShowPartFailReason(false);
    }

    @Override
    public void doRemoveFailRow(OperationResult operationResult, AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.doRemoveFailRow(operationResult, afterDoOperationEventArgs);
        if ("sihc_precheck".equals(afterDoOperationEventArgs.getOperateKey())) {
            // Replaces the cached ids with the precheck's successful primary keys, so a later send
            // covers only rows that passed. Keys are parsed from their text, and a null key
            // becomes 0.
            List<Long> certId = operationResult.getSuccessPkIds().stream().map(id -> id != null ? Long.parseLong(id.toString()) : 0L).collect(Collectors.toList());
            this.setCertIdList(certId);
        }
    }


    /**
     * 设置默认的消息模板
     *
     * @param opType 操作类型
     */
    private void setDefTemplate(String opType) {
        // Takes the first template returned for the user's permitted organizations and the
        // operation type's scene, or 0 when none is found; with no permission result the field is
        // left untouched.
        List<Long> userOrgFilter = getUserOrgFilter();
        if (userOrgFilter != null) {
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("soebs_msgtemplate", userOrgFilter, true);
            Long useId = MesReminderFormService.STATUS_NUMBER_MAPPING.get(opType);
            DynamicObject[] result = MSG_TEMPLATE_QUERY_SERVICE.queryMsgTemplate(qFilter, useId);
            Long tempId = result.length > 0 ? result[0].getLong("id") : 0L;
            getView().getModel().setValue("msgtemplate", tempId);
        }
    }

    private List<Long> getUserOrgFilter() {
        // Returns the organizations the current user holds permission for, or null when the
        // permission service returns no result; both callers skip their template query on null.
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        if (!Objects.isNull(result)) {
            return result.getHasPermOrgs();
        }
        return null;
    }

    /**
     * 设置消息提醒组件、清空后获值
     */
    private void setMesModule() {
        DynamicObject msgTem = this.getView().getModel().getDataEntity().getDynamicObject("msgtemplate");
        // A template with a send channel fills every message field from the template. Having no
        // template, or a template without a channel, clears the message fields through the form
        // service instead.
        if (msgTem != null && msgTem.get("sendchannel") != null) {
            this.getView().getModel().setValue("emailtheme", msgTem.getString("emailtheme"));
            // The email body is queried separately by template id rather than read from the
            // template object, and it is pushed into the rich text control.
            String emailText = MSG_TEMPLATE_QUERY_SERVICE.queryMsgTemplateStyle(msgTem.getLong("id"));
            RichTextEditor emailRichText = this.getView().getControl("emailtemplate");
            emailRichText.setText(emailText);
            this.getView().getModel().setValue("smstemplate", msgTem.getString("smstemplate"));
            this.getView().getModel().setValue("systemplate", msgTem.getString("systemplate"));
            DynamicObject useSceneDyn = msgTem.getDynamicObject("usescene");
            // Rebuilds the variable labels for the template's usage scene so the label clicks
            // offer that scene's variables.
            MsgTemplateFormService.updateMsgTempVariablesLabel(getView(), useSceneDyn);
            String value = msgTem.getString("sendchannel");
            // The last character is dropped before splitting, so "0,2," becomes ["0","2"]; the
            // value must end with the separator, or its last code would be lost.
            List<String> sList = Arrays.asList(value.substring(0, value.length() - 1).split(",")); //value的格式是 0,1,2,
            // All tabs and switches are reset first so that only the channels listed in the
            // template end up on and visible.
            this.getView().setVisible(false, new String[]{"ematabpage", "smstabpage", "systabpage"});
            this.getView().getModel().setValue("email", Boolean.FALSE);
            this.getView().getModel().setValue("sms", Boolean.FALSE);
            this.getView().getModel().setValue("sys", Boolean.FALSE);
            // "0" turns on email and makes the subject mandatory, "1" turns on SMS and "2" turns
            // on system messages.
            if (sList.contains("0")) {
                this.getView().getModel().setValue("email", Boolean.TRUE);
                this.getView().setVisible(true, new String[]{"ematabpage"});
                FieldEdit control = this.getView().getControl("emailtheme");
                control.setMustInput(true);
            }
            if (sList.contains("1")) {
                this.getView().getModel().setValue("sms", Boolean.TRUE);
                this.getView().setVisible(true, new String[]{"smstabpage"});
            }
            if (sList.contains("2")) {
                this.getView().getModel().setValue("sys", Boolean.TRUE);
                this.getView().setVisible(true, new String[]{"systabpage"});
            }

        } else {
            MES_REMINDER_FORM_SERVICE.cleanMessageInfo(this.getView());
        }
    }

    /**
     * 标签点击后文本框添加数据
     *
     * @param variateName 字段名称
     */
    private void setRichTextClickLabel(String variateName) {
        String variableValue = "{" + variateName + "}";
        // The placeholder goes into the email editor through the client proxy's insertText method
        // rather than through the model; a variable name X is inserted as "{X}".
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod("emailtemplate", "insertText", new Object[]{variableValue});
    }

    /**
     * 标签点击后 多行文本框添加数据
     *
     * @param variateName   字段名称
     * @param multiTextEdit 多行文本框的key
     */
    private void setMultiTextClickLabel(String variateName, String multiTextEdit) {
        String variableValue = "{" + variateName + "}";
        String value = (String) this.getModel().getValue(multiTextEdit);
        // Multi-line text has the variable added at the end; an empty field gets the placeholder
        // alone.
        this.getModel().setValue(multiTextEdit, StringUtils.defaultString(value) + variableValue);
    }

    /**
     * 检查多行文本超出长度
     *
     * @return RichTextEditor
     */
    private RichTextEditor checkRichTextEditor() {
        RichTextEditor emailRichText = this.getView().getControl("emailtemplate");
        // Empty or null text passes. More than 10000 characters shows an error and returns null,
        // which both callers treat as a failed check.
        if (ObjectUtils.isNotEmpty(emailRichText.getText()) && emailRichText.getText().length() > 10000) {
            getView().showErrorNotification(ResManager.loadKDString("邮件模板内容不能超过10000个字符。", "MesReminderPlugin_0", "sihc-soefam-formplugin", new Object[0]));
            return null;
        }
        return emailRichText;
    }

    /**
     * 校验文本框是否超过最大的长度
     *
     * @return 真假
     */
    private boolean checkManRecord() {
        Object emlTheme = this.getView().getModel().getDataEntity().get("emailtheme");
        Object smsTemplate = this.getView().getModel().getDataEntity().get("smstemplate");
        Object sysTemplate = this.getView().getModel().getDataEntity().get("systemplate");
        // The limits are 30 characters for the subject, 450 for SMS and 2000 for system text,
        // checked in that order; only the first breach is reported, and it returns true.
        if (emlTheme != null && emlTheme.toString().length() > 30) {
            getView().showErrorNotification(ResManager.loadKDString("邮件主题不能超过30个字符。", "MesReminderPlugin_4", "sihc-soefam-formplugin", new Object[0]));
            return true;
        } else if (smsTemplate != null && smsTemplate.toString().length() > 450) {
            getView().showErrorNotification(ResManager.loadKDString("短信模板内容限制在450个字符内。", "MesReminderPlugin_5", "sihc-soefam-formplugin", new Object[0]));
            return true;
        } else if (sysTemplate != null && sysTemplate.toString().length() > 2000) {
            getView().showErrorNotification(ResManager.loadKDString("系统模板内容不能超过2000个字符。", "MesReminderPlugin_6", "sihc-soefam-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 设置消息体的信息
     *
     * @param messageParser        消息解析类
     * @param certMap              证签信息
     * @param perSysIdMap          人员用户映射集合
     * @param loginPersonId        登陆用户
     * @param perContact           人员 人员-联系方式映射集合
     * @param messageContentDOList 消息体集合
     * @param template             解析模版
     * @param mesChannel           枚举类
     */
    private void setSendMessageListInfo(ITempManageParser messageParser, Map<Long, List<DynamicObject>> certMap,
                                        Map<Long, Long> perSysIdMap, Long loginPersonId, Map<Long, List<Map<String, Object>>> perContact,
                                        List<MessageContentDO> messageContentDOList, String template, MessageChannels mesChannel) {
        // Builds one message per map entry. The first certificate of each entry supplies the
        // person's name and id, and that id is used for the contact and user lookups.
        for (Map.Entry<Long, List<DynamicObject>> entry : certMap.entrySet()) {
            List<DynamicObject> certDynObjInfo = entry.getValue();
            Object perName = entry.getValue().get(0).get("filperson.person.name");
            Map<String, Object> customParams = this.getPreviewNeedMap(loginPersonId, perContact, perName, certDynObjInfo);
            //构造 标签与变量名称的映射
            labelVariableMap = constructLabelVariablesMap(this.getModel().getDataEntity().getLong("msgtemplate.usescene.id"));
            String content = messageParser.parseMessage(template, customParams, labelVariableMap, null);
            // Phone and business email come from the person's first contact entry; a person
            // without contact data gets null for both.
            Object phone = perContact.get(entry.getValue().get(0).getLong("filperson.person.id")) != null ? perContact.get(entry.getValue().get(0).getLong("filperson.person.id")).get(0).get("phone") : null;
            Object busEmail = perContact.get(entry.getValue().get(0).getLong("filperson.person.id")) != null ? perContact.get(entry.getValue().get(0).getLong("filperson.person.id")).get(0).get("busemail") : null;
            // Without a user map, as for email and SMS, the system id is 0. With a map, a person
            // missing from it gets null.
            Long sysId = perSysIdMap != null ? perSysIdMap.get(entry.getValue().get(0).getLong("filperson.person.id")) : Long.valueOf(0L);
            String opType = this.getView().getFormShowParameter().getCustomParam("parameteroptype");
            // The system title joins the person's name and the operation type's description; for
            // example, name "P" and description "D" give "P的D".
            String systemTitle = ResManager.loadKDString("%1$s的%2$s", "MesReminderPlugin_3", "sihc-soefam-formplugin", new Object[]{perName, MesReminderNameEnum.valueByKey(opType).getDesc()});
            List<Long> certId = certDynObjInfo.stream().map(certDyn -> certDyn.getLong("id")).collect(Collectors.toList());
            MessageContentDO messageContentDO = new MessageContentDO();
            messageContentDO.setBoType("soefam_certificate");
            messageContentDO.setBusObjId(certId);
            messageContentDO.setMessageChannel(mesChannel);
            messageContentDO.setEmailTitle(getView().getModel().getDataEntity().getString("emailtheme"));
            messageContentDO.setMessageContent(content);
            messageContentDO.setReceiverEmail(busEmail != null ? busEmail.toString() : null);
            messageContentDO.setReceiverPhone(phone != null ? phone.toString() : null);
            messageContentDO.setSystemId(sysId);
            messageContentDO.setSystemTitle(systemTitle);
            DynamicObject msgTem = this.getView().getModel().getDataEntity().getDynamicObject("msgtemplate");
            // The template number is added after parsing, so it travels with the message
            // parameters but is not visible to the parser.
            customParams.put("templatenumber", msgTem.getString("number"));
            messageContentDO.setCustomParams(customParams);
            messageContentDOList.add(messageContentDO);
        }
    }


    /**
     * 获取预览消息所需要的信息
     *
     * @param loginPersonId 登陆人ID
     * @param perContact    人员ID和联系方式的map
     * @param perName       人员的名称
     * @param certDynObjInfo  证签信息
     * @return 需要的信息
     */
    private Map<String, Object> getPreviewNeedMap(Long loginPersonId, Map<Long, List<Map<String, Object>>> perContact,
                                                  Object perName, List<DynamicObject> certDynObjInfo) {
        StringBuilder certName = new StringBuilder();
        int num = 0;
        // Joins certificate type names with '、' between entries. A missing name contributes an
        // empty string but keeps its separator, so names A, none and B give "A、、B".
        for (DynamicObject certDyn : certDynObjInfo) {
            certName.append(certDyn.get("concerttype.name") != null ? certDyn.get("concerttype.name").toString() : "");
            if (num < certDynObjInfo.size() - 1) {
                certName.append('、');
            }
            num++;
        }
        // The sender name is the current user's name. The sender email is the logged-in person's
        // first business email from the contact map, or null when there is none.
        Object sendPerName = UserServiceHelper.getUserInfoByID(UserServiceHelper.getCurrentUserId()).get("name");
        Object sendPerEmail = perContact.get(loginPersonId) != null ? perContact.get(loginPersonId).get(0).get("busemail") : null;
        Map<String, Object> customParams = new HashMap<>(16);
        // replaceVar "1" and the subject are also set again by executePreOperation before it
        // parses the preview.
        customParams.put("replaceVar", "1");
        customParams.put("emailtheme", this.getModel().getDataEntity().getString("emailtheme"));
        customParams.put("pername", perName);
        customParams.put("certname", certName);
        customParams.put("sendpername", sendPerName);
        customParams.put("workemail", sendPerEmail);
        return customParams;
    }

    /**
     * 构造 标签对应字段映射
     * key 字段名称 value 变量名称
     *
     * @param useSceneId 使用场景
     */
    private Map<String, String> constructLabelVariablesMap(Long useSceneId) {
        DynamicObject[] tempVariables = TEMP_MANAGE_QUERY_SERVICE.getTempVariables(useSceneId);
        // Maps each variable's field name to its display name for the parsers; when a field name
        // repeats, the last one wins.
        Map<String, String> map = new HashMap<>(tempVariables.length);
        for (DynamicObject tempVariable : tempVariables) {
            map.put(tempVariable.getString("fieldname"), tempVariable.getString("name"));
        }
        return map;
    }

    /**
     * 页面缓存中获取证签的id
     *
     * @return 证签的id
     */
    private List<Long> getCertIdList() {
        // Reads from the view whose page id is this page's id followed by the current user id, so
        // page "p1" and user 7 give "p17".
        IFormView view = this.getView().getView(this.getView().getPageId() + RequestContext.get().getCurrUserId());
        String certIdListStr = view.getPageCache().get("filperid");
        // No cached ids yields null rather than an empty list.
        if (certIdListStr == null) {
            return null;
        }
        return SerializationUtils.fromJsonStringToList(certIdListStr, Long.class);
    }

    /**
     * 页面缓存设置证签的id
     *
     * @param certIds 证签的id集合
     */
    private void setCertIdList(List<Long> certIds) {
        // Writes the ids as a JSON list to the same view and key that getCertIdList reads.
        IFormView view = this.getView().getView(this.getView().getPageId() + RequestContext.get().getCurrUserId());
        view.getPageCache().put("filperid", SerializationUtils.toJsonString(certIds));
    }

    /**
     * 预览或者新打开页面
     *
     * @param certDynObj   信息
     * @param emailRichText 邮件文本框
     */
    private void executePreOperation(DynamicObject[] certDynObj, RichTextEditor emailRichText) {
        Map<Long, List<DynamicObject>> certMap = SELECT_PERSON_FORM_SERVICE.getPerInfoMap(certDynObj);
        Long loginPersonId = getLoginPersonId();
        Map<Long, List<Map<String, Object>>> perContact = getPerContactInfoMap(certDynObj, loginPersonId);
        // The preview covers only the person of the first certificate, together with all of that
        // person's certificates taken from the grouped map.
        Long filPerId = certDynObj[0].getDynamicObject("filperson").getLong("id");
        List<DynamicObject> certDynObjInfo = certMap.get(filPerId);
        Object perName = certDynObj[0].get("filperson.person.name");
        Map<String, Object> customParams = this.getPreviewNeedMap(loginPersonId, perContact, perName, certDynObjInfo);
        //构造 标签与变量名称的映射
        labelVariableMap = constructLabelVariablesMap(this.getModel().getDataEntity().getLong("msgtemplate.usescene.id"));
        // The parsed bodies go into a shared application cache for the preview, and each preview
        // overwrites the previous values.
        IAppCache iAppCache = AppCache.get("cache_soebs_msgtemplate");
        String emailTemplate = emailRichText.getText();
        String smsTemplate = this.getModel().getDataEntity().getString("smstemplate");
        String sysTemplate = this.getModel().getDataEntity().getString("systemplate");
        customParams.put("emailtheme", this.getModel().getDataEntity().getString("emailtheme"));
        customParams.put("replaceVar", "1");
        ITempManageParser emailMessageParser = new EmailMessageImpl();
        ITempManageParser otherMessageParser = new OtherMessageImpl();
        String emailContent = emailMessageParser.parseMessage(emailTemplate, customParams, labelVariableMap, null);
        String smsContent = otherMessageParser.parseMessage(smsTemplate, customParams, labelVariableMap, null);
        String sysContent = otherMessageParser.parseMessage(sysTemplate, customParams, labelVariableMap, null);
        iAppCache.put("emailtemplate", emailContent);
        iAppCache.put("smstemplate", smsContent);
        iAppCache.put("systemplate", sysContent);
        // Encodes the checked channels in the same form as a template's sendchannel; email plus
        // system alone gives "0,2,".
        StringBuilder builder = new StringBuilder();
        boolean email = this.getView().getModel().getDataEntity().getBoolean("email");
        if (email) {
            this.getView().setVisible(true, new String[]{"ematabpage"});
            builder.append('0');
            builder.append(',');
        }
        boolean sms = this.getView().getModel().getDataEntity().getBoolean("sms");
        if (sms) {
            builder.append('1');
            builder.append(',');
        }
        boolean sys = this.getView().getModel().getDataEntity().getBoolean("sys");
        if (sys) {
            builder.append('2');
            builder.append(',');
        }
        iAppCache.put("msgtemplate", builder);
        //页签编号
        String currentTab = ((Tab) this.getView().getControl("tabap")).getCurrentTab();
        iAppCache.put("pagenumber", currentTab);
    }

    /**
     * 获取人员ID对应的联系方式
     *
     * @param certDynObj   证签
     * @param loginPersonId 登陆的人员ID
     * @return 人员ID对应的联系方式
     */
    private Map<Long, List<Map<String, Object>>> getPerContactInfoMap(DynamicObject[] certDynObj, Long loginPersonId) {
        // Person ids are sent as text, and a certificate without a person adds a null element to
        // the list.
        List<String> perIdList = Arrays.stream(certDynObj)
                .map(certDyn -> certDyn.get("filperson.person.id") != null ? certDyn.getString("filperson.person.id") : null)
                .collect(Collectors.toList());
        // When loginPersonId is null, String.valueOf gives the text "null", which the next line
        // removes. remove drops only the first such string and leaves the null elements in place.
        perIdList.add(String.valueOf(loginPersonId));
        perIdList.remove("null");
        Map<String, Object> param = new HashMap<>(3);
        // Requests employee info by person id with search type "003", then keeps only each
        // person's "hrpi_percontact" part as a list of maps.
        param.put("searchType", Lists.newArrayList("003"));
        param.put("identifyIdType", "PERID");
        param.put("identifyId", perIdList);
        Map<String, Map<String, Object>> employeeInfo = HrmpExternalService.queryEmployeeInfo(param);
        return getTargetResult(employeeInfo, "hrpi_percontact");
    }

    /**
     * 获取人员ID对应的用户ID
     *
     * @param personIdSet 人员ID集合
     * @return 人员ID对应的用户ID
     */
    private Map<Long, Long> getPerSysIdMap(Set<Long> personIdSet) {
        // A null set returns null. Otherwise the persons are sent in one request under the key
        // "person".
        if (personIdSet != null) {
            Map<Long, Long> perSysMap = new HashMap<>(personIdSet.size());
            List<Long> pIds = new ArrayList<>(personIdSet);
            // 人员搜集
            Map<String, List<Long>> idMaps = new HashMap<>(16);
            idMaps.put("person", pIds);
            Map<String, Map<Long, Map<String, Long>>> userMap = HrmpExternalService.getUserIdByPersonInfo(idMaps);
            Map<Long, Map<String, Long>> userInfoMap = userMap.get("data");
            // Only persons found in the "data" part with a user entry are mapped, each to the id
            // under "user"; others are left out.
            for (Long pId : pIds) {
                if (userInfoMap != null) {
                    Map<String, Long> personInfoMap = userInfoMap.get(pId);
                    if (personInfoMap != null) {
                        Long userId = personInfoMap.get("user");
                        perSysMap.put(pId, userId);
                    }
                }
            }
            return perSysMap;
        }
        return null;
    }

    /**
     * 获取登陆用户的人员ID
     *
     * @return 登陆用户的人员ID
     */
    public Long getLoginPersonId() {
        //获取当前登录用户的人员modelId
        Map<String, Object> personModel = HrmpExternalService.getPersonModelId();
        // Returns the "person" id from the data part when the call reports success, and null
        // otherwise.
        boolean isSuccess = (boolean) personModel.get("success");
        if (isSuccess) {
            Map<String, Long> data = (Map<String, Long>) personModel.get("data");
            return data.get("person");
        }
        return null;
    }

    /**
     * 将查询结果 Map<人员ID, 信息> 转换为 人员ID 对应目标信息列表的映射
     * @param result 返回结果
     * @param targetName 目标信息的标识
     * @return key 人员ID，value 目标信息列表
     */
    public Map<Long, List<Map<String, Object>>> getTargetResult(Map<String, Map<String, Object>> result, String targetName) {
        // An empty input gives a new empty map; entries with no map or no target are skipped.
        if (CollectionUtils.isEmpty(result)) {
            return Maps.newHashMap();
        }
        Map<Long, List<Map<String, Object>>> targetResultMap = Maps.newHashMap();
        result.forEach((personIdStr, map) -> {
            if (null == map) {
                return;
            }
            // Keys must be numeric text; for example "123" becomes 123.
            Long personId = Long.parseLong(personIdStr);
            Object target = map.get(targetName);
            if (null == target) {
                return;
            }
            // Round-trips the target through JSON, which turns it into a list of maps whatever its
            // concrete type.
            List<Map<String, Object>> targetMapList = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(target), ArrayList.class);
            targetResultMap.put(personId, targetMapList);
        });
        return targetResultMap;
    }

}
