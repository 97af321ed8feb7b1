// Stand-in for the host platform's form engine: the one entry that opens a form from its metadata, runs its
// lifecycle in the host's order and acts as the user on it. Its main is the start.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import java.util.Arrays;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.report.ReportView;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.ExpFileEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.service.earlywarn.EarlyWarnService;
import java.util.Optional;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.ListColumn;
import kd.bos.entity.datamodel.KeyValue;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.operate.MutexHelper;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class Host {

    private Host() {
    }

    /** Opens the form as a new bill (or, with a second argument "list", the list of the bill form) and prints its view. */
    public static void main(String[] args) {
        FormView view = args.length > 1 && "list".equals(args[1]) ? openList(args[0]) : openBill(args[0], null);
        System.out.println(view == null ? args[0] + ": not opened" : describe(view));
    }

    public static FormView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter, null);
    }

    public static FormView openBill(String formId, Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        return open(parameter, null);
    }

    public static ListView openList(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        return (ListView) open(parameter, null);
    }

    /** Creates the plug-ins and runs the lifecycle; a cancelled preOpenForm opens nothing. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        boolean list = parameter instanceof ListShowParameter;
        FormMeta meta = FormMeta.load(list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId());
        FormView view = list ? new ListView((ListShowParameter) parameter, meta, parent)
                : meta.string("reportPlugin") != null ? new ReportView(parameter, meta, parent) : new FormView(parameter, meta, parent);
        for (String className : meta.getPlugins(list)) {
            AbstractFormPlugin plugin = newPlugin(className);
            plugin.setView(view);
            view.getPlugins().add(plugin);
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(view, parameter);
        view.fire(plugin -> plugin.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            if (parent != null && preOpen.getCancelMessage() != null) {
                parent.showErrorNotification(preOpen.getCancelMessage());
            }
            return null;
        }
        VIEWS.put(view.getPageId(), view);
        view.beginOpen();
        view.fire(AbstractFormPlugin::initialize);
        EventObject event = new EventObject(view);
        view.fire(plugin -> plugin.registerListener(event));
        Object pkId = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject data = pkId == null ? null : Store.load(meta.getTable(), pkId);
        view.getFormDataModel().setDataEntity(data == null ? newData(meta) : data);
        if (data != null && parameter.getStatus() == OperationStatus.ADDNEW) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        if (data != null && parameter.getStatus() == OperationStatus.EDIT && !(parameter instanceof MobileBillShowParameter)) {
            // Editing on PC takes the bill's edit lock, which closing the form releases.
            DynamicObject lock = Store.newObject(MutexHelper.ENTITY);
            lock.set("entitykey", meta.getEntity());
            lock.set("dataobjid", data.getPkValue());
            lock.set("operationkey", "modify");
            lock.set("client", "web");
            lock.set("user", currentUser());
            lock.set("pageid", view.getPageId());
            Store.save(lock);
        }
        if (list) {
            ListView listView = (ListView) view;
            for (Object column : meta.array("filters")) {
                JSONObject filter = (JSONObject) column;
                listView.getFilterColumns().add(new kd.bos.filter.CommonFilterColumn(filter.getString("field"), filter.getString("ref"), filter.get("default")));
            }
            fillFilterItems(listView);
            FilterContainerInitArgs args = new FilterContainerInitArgs(listView.getFilterColumns());
            fireList(listView, plugin -> plugin.filterContainerInit(args));
            meta.array("columns").forEach(column -> listView.getListColumns().add(new ListColumn(((JSONObject) column).getString("key"))));
            BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(listView.getListColumns());
            fireList(listView, plugin -> plugin.beforeCreateListColumns(columnsArgs));
        } else if (data == null) {
            view.fire(plugin -> plugin.afterCreateNewData(event));
        } else {
            view.fire(plugin -> plugin.afterLoadData(event));
        }
        view.fire(plugin -> plugin.beforeBindData(event));
        if (list) {
            loadList((ListView) view);
        } else if (view instanceof ReportView) {
            queryReport((ReportView) view);
        }
        view.fire(plugin -> plugin.afterBindData(event));
        view.endOpen();
        return view;
    }

    /** A new instance of a plug-in class that the metadata names. */
    @SuppressWarnings("unchecked")
    public static <T> T newPlugin(Object className) {
        try {
            return (T) Class.forName((String) className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("plug-in " + className, e);
        }
    }

    private static void fireList(FormView view, Consumer<AbstractListPlugin> event) {
        view.fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) plugin);
            }
        });
    }

    /** Queries the list's entity with the filters that its plug-ins set, then packages each row's columns. */
    public static void loadList(ListView view) {
        FormMeta meta = view.getMeta();
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters());
        if (meta.flag("initFilter")) {
            filters.add(new QFilter("initstatus", "=", "2"));
        }
        meta.section("listFilter").forEach((field, value) -> filters.add(new QFilter(field, value instanceof JSONArray ? "in" : "=", value)));
        for (FilterColumn column : view.getFilterColumns()) {
            // A column of a referenced entity holds ids of that entity, as its items do.
            String field = column.getRefEntityId() == null ? column.getFieldName() : column.getFieldName().replaceFirst("\\.[^.]+$", ".id");
            if (column.getDefaultValue() != null && !"".equals(column.getDefaultValue())) {
                filters.add(new QFilter(field, "=", column.getDefaultValue()));
            }
            if (column.getDefaultValues() != null && column.getDefaultValues().length > 0) {
                filters.add(new QFilter(field, "in", Arrays.asList(column.getDefaultValues())));
            }
        }
        String orgField = FormMeta.load(meta.getEntity()).string("orgField");
        long userId = RequestContext.get().getCurrUserId();
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(userId, null, meta.getEntity(), null);
        if (orgField != null && !permOrgs.hasAllOrgPerm()) {
            // The list's data permission: only the rows of the orgs that the user is granted on the entity.
            filters.add(new QFilter(orgField, "in", permOrgs.getHasPermOrgs()));
        }
        // ... and only those that the user's data rule on the entity lets through.
        Optional.ofNullable(PermissionServiceHelper.getDataRule(userId, meta.getEntity())).ifPresent(filters::add);
        SetFilterEvent setFilter = new SetFilterEvent(filters, (String) null);
        fireList(view, plugin -> plugin.setFilter(setFilter));
        view.getRows().clear();
        view.getRows().addAll(Store.query(meta.getTable(), setFilter.getQFilters(), setFilter.getOrderBy()));
        view.getPackagedRows().clear();
        DynamicObjectCollection pageData = new DynamicObjectCollection(Store.type(meta.getEntity()), null);
        pageData.addAll(view.getRows());
        BeforePackageDataEvent beforePackage = new BeforePackageDataEvent(view, pageData);
        fireList(view, plugin -> plugin.beforePackageData(beforePackage));
        for (DynamicObject row : view.getRows()) {
            Map<String, Object> packaged = new LinkedHashMap<>();
            for (Object item : meta.array("columns")) {
                JSONObject column = (JSONObject) item;
                String key = column.getString("key");
                if (!view.isColumnShown(key)) {
                    continue;
                }
                Object value = row.get(key);
                JSONArray buttons = column.getJSONArray("items");
                if (buttons != null) {
                    List<OperationColItem> items = new ArrayList<>();
                    buttons.forEach(b -> items.add(new OperationColItem(((JSONObject) b).getString("operation"),
                            new LocaleString(((JSONObject) b).getString("name")))));
                    value = items;
                }
                PackageDataEvent event = new PackageDataEvent(new ColumnDesc(key), row, value);
                fireList(view, plugin -> plugin.packageData(event));
                packaged.put(key, event.getFormatValue());
            }
            view.getPackagedRows().add(packaged);
        }
    }

    /** The operation types that work on the selected rows of a list. */
    private static final List<String> ROW_OPERATIONS = Arrays.asList("donothing", "submit", "delete", "enable", "disable");

    /** Runs the operation that the metadata gives the key, between beforeDoOperation and afterDoOperation. */
    public static OperationResult operate(FormView view, String operateKey) {
        String type = view.getMeta().section("operations").getString(operateKey);
        view.getOperations().add(operateKey);
        if (view instanceof ListView && ((ListView) view).getSelectedPks().isEmpty() && ROW_OPERATIONS.contains(type)) {
            // The platform refuses a list operation that works on rows when none is selected.
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "Host_2", "bos-host"));
            OperationResult refused = new OperationResult();
            refused.setSuccess(false);
            return refused;
        }
        FormOperate operate = new FormOperate(operateKey, type);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        view.fire(plugin -> plugin.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        DynamicObject[] data = runOperationPlugins(view, operateKey, operate.getOption());
        String entryKey = view.getMeta().section("operationEntries").getString(operateKey);
        if (entryKey != null) {
            runEntryOperation(view, type, entryKey);
        } else {
            execute(view, type == null ? "" : type, result, data);
        }
        if (view instanceof ListView) {
            validateRows((ListView) view, operateKey, result);
        }
        boolean pageOnly = entryKey != null || "refresh".equals(type);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, pageOnly ? null : result);
        view.fire(plugin -> plugin.afterDoOperation(after));
        if ("close".equals(type)) {
            // A close operation closes the form after its plug-ins handled it (and set the data it returns).
            view.close();
        }
        if (result.isShowMessage()) {
            result.getAllErrorOrValidateInfo().forEach(info -> view.showErrorNotification(info.getMessage()));
        }
        return result;
    }

    private static void execute(FormView view, String type, OperationResult result, DynamicObject[] selected) {
        String entity = view.getMeta().getTable();
        DynamicObject data = view.getModel().getDataEntity();
        switch (type) {
            case "submit":
                if (view instanceof ListView) {
                    // A list submits the bills selected in it, as its operation plug-ins left them.
                    for (DynamicObject bill : selected) {
                        bill.set("auditstatus", "B");
                        stamp(view, bill);
                        result.getSuccessPkIds().add(Store.save(bill));
                    }
                    refresh(view);
                    break;
                }
                if (data.containsProperty("auditstatus")) {
                    data.set("auditstatus", "B");
                }
                // A form's submit then saves its bill.
            case "save":
                stamp(view, data);
                result.getSuccessPkIds().add(Store.save(data));
                view.getModel().setDataChanged(false);
                break;
            case "delete":
                List<Object> pks = view instanceof ListView ? ((ListView) view).getSelectedPks() : java.util.Collections.singletonList(data.getPkValue());
                for (Object pk : new ArrayList<>(pks)) {
                    String referencing = Store.referencedBy(entity, pk);
                    if (referencing == null) {
                        Store.delete(entity, pk);
                        result.getSuccessPkIds().add(pk);
                    } else {
                        DynamicObject row = Store.load(entity, pk);
                        String name = row == null || row.getString("number") == null ? String.valueOf(pk) : row.getString("number");
                        result.getAllErrorOrValidateInfo().add(new OperateInfo(pk, ResManager.loadKDString("“%s”已被“%s”引用，不能删除。",
                                "Host_0", "bos-host", name, FormMeta.load(referencing).getName())));
                    }
                }
                result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
                refresh(view);
                break;
            case "refresh":
                refresh(view);
                break;
            case "close":
                break;
            case "deleteentry":
                deleteEntryRows(view);
                break;
            case "enable":
            case "disable":
                setEnable(view, "enable".equals(type) ? "1" : "0", result);
                break;
            default:
                if (view instanceof ListView) {
                    result.getSuccessPkIds().addAll(((ListView) view).getSelectedPks());
                    result.setBillCount(((ListView) view).getSelectedPks().size());
                }
                break;
        }
    }

    /**
     * A save stamps the creator and creation time on the first save and the modifier and time on every one; a PC
     * bill without a number takes one from its entity's coding rule.
     */
    private static void stamp(FormView view, DynamicObject data) {
        java.util.Date now = new java.util.Date();
        if (DynamicObject.toLong(data.getPkValue()) == 0L) {
            data.set("creator", currentUser());
            data.set("createtime", now);
        }
        data.set("modifier", currentUser());
        data.set("modifytime", now);
        String number = view.getFormShowParameter() instanceof MobileBillShowParameter || data.getString("billno") != null ? null
                : CodeRuleServiceHelper.getNumber(view.getEntityId(), data, null);
        if (number != null) {
            data.set("billno", number);
        }
    }

    /** The signed-in user (bos_user), as stored, else an object of its id. */
    private static DynamicObject currentUser() {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject user = Store.load("bos_user", userId);
        if (user == null) {
            user = Store.newObject("bos_user");
            user.set("id", userId);
        }
        return user;
    }

    private static void refresh(FormView view) {
        if (view instanceof ListView) {
            loadList((ListView) view);
            return;
        }
        DynamicObject stored = Store.load(view.getMeta().getTable(), view.getModel().getDataEntity().getPkValue());
        EventObject event = new EventObject(view);
        if (stored != null) {
            view.getFormDataModel().setDataEntity(stored);
            view.fire(plugin -> plugin.afterLoadData(event));
        } else {
            // A form whose data is not stored (a new bill, a card) is created anew, as a new bill is.
            view.getFormDataModel().setDataEntity(newData(view.getMeta()));
            view.fire(plugin -> plugin.afterCreateNewData(event));
        }
        view.fire(plugin -> plugin.beforeBindData(event));
        view.fire(plugin -> plugin.afterBindData(event));
    }

    /** A closed child with a close callback calls closedCallBack on the parent's plug-in that asked for it. */
    public static void closed(FormView view) {
        VIEWS.remove(view.getPageId());
        MutexHelper.release(view);
        FormView parent = (FormView) view.getParentView();
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        if (parent == null || callBack == null) {
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(parent, callBack.getActionId(), view.getReturnData());
        parent.getClosedCallBacks().add(event);
        parent.fire(plugin -> {
            if (plugin == callBack.getPlugin() || plugin.getClass().getName().equals(callBack.getPlugin())) {
                plugin.closedCallBack(event);
            }
        });
    }

    public static void setValue(FormView view, String key, Object value) {
        view.getModel().setValue(key, value);
    }

    public static void click(FormView view, String key) {
        Control control = view.getControl(key);
        kd.bos.form.control.events.BeforeClickEvent before = new kd.bos.form.control.events.BeforeClickEvent(control);
        new ArrayList<>(control.getClickListeners()).forEach(listener -> listener.beforeClick(before));
        if (before.isCancel()) {
            return;
        }
        EventObject event = new EventObject(control);
        new ArrayList<>(control.getClickListeners()).forEach(listener -> listener.click(event));
        String operateKey = view.getMeta().section("clickOperations").getString(key);
        if (operateKey != null) {
            operate(view, operateKey);
        }
    }

    public static void selectRows(ListView view, int... rowIndexes) {
        view.getSelectedPks().clear();
        for (int rowIndex : rowIndexes) {
            view.getSelectedPks().add(view.getRows().get(rowIndex).getPkValue());
        }
    }

    /** Clicks a button of a row's operation column: the row becomes the current one and the operation runs. */
    public static OperationResult clickOperationColumn(ListView view, int rowIndex, String operateKey) {
        selectRows(view, rowIndex);
        return operate(view, operateKey);
    }

    /** Clicks the F7 of a filter field: the picker lists the entity that the plug-ins leave in the event. */
    public static FormView clickFilterF7(ListView view, String fieldName) {
        FilterColumn column = view.getFilterColumns().stream().filter(c -> c.getFieldName().equals(fieldName)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(fieldName));
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(fieldName, column.getRefEntityId());
        fireList(view, plugin -> plugin.filterContainerBeforeF7Select(event));
        ListShowParameter picker = new ListShowParameter();
        picker.setBillFormId(event.getRefEntityId());
        picker.setLookUp(true);
        picker.getCustomParams().putAll(event.getCustomParams());
        picker.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        view.showForm(picker);
        return view.getChildren().get(view.getChildren().size() - 1);
    }

    /** What the view shows: its form, data or rows, notifications, states and children. */
    public static String describe(FormView view) {
        StringBuilder text = new StringBuilder("form: ").append(view.getMeta().getId())
                .append(" (").append(view.getMeta().getName()).append(")\n");
        if (view.getFormShowParameter().getCaption() != null) {
            text.append("caption: ").append(view.getFormShowParameter().getCaption()).append('\n');
        }
        if (view instanceof ListView) {
            ListView listView = (ListView) view;
            listView.getFilterColumns().forEach(c -> text.append("filter: ").append(c.getFieldName()).append(" = ").append(c.getDefaultValue()).append('\n'));
            listView.getPackagedRows().forEach(row -> text.append("row: ").append(row).append('\n'));
            text.append("rows: ").append(listView.getRows().size()).append('\n');
        } else if (view instanceof ReportView) {
            ((ReportView) view).getRows().forEach(row -> text.append("row: ").append(row).append('\n'));
        } else {
            text.append("data: ").append(view.getModel().getDataEntity().toMap()).append('\n');
        }
        view.getNotifications().forEach(n -> text.append(n).append('\n'));
        view.getVisible().forEach((k, v) -> text.append("visible ").append(k).append(": ").append(v).append('\n'));
        view.getEnabled().forEach((k, v) -> text.append("enabled ").append(k).append(": ").append(v).append('\n'));
        view.getChildren().forEach(c -> text.append("opened: ").append(c.getMeta().getId()).append('\n'));
        return text.toString();
    }

    /** A new bill: id 0 until it is saved, the default values of its form, and the user's current org in its entity's org field. */
    private static DynamicObject newData(FormMeta meta) {
        DynamicObject data = Store.newObject(meta.getEntity());
        data.set("id", 0L);
        meta.section("defaults").forEach(data::set);
        FormMeta entity = FormMeta.load(meta.getEntity());
        if (entity.string("orgField") != null) {
            data.set(entity.string("orgField"), currentOrg(entity));
        }
        return data;
    }

    /**
     * The user's current org, the platform's default of a bill's main org: the first org the user is granted on the
     * entity, else (the grants naming none) the org of the user's own job, the hrpi_depemp of the user's person.
     */
    private static DynamicObject currentOrg(FormMeta entity) {
        long userId = RequestContext.get().getCurrUserId();
        HasPermOrgResult granted = PermissionServiceHelper.getAllPermOrgs(userId, null, entity.getId(), null);
        if (!granted.hasAllOrgPerm()) {
            return Store.load(entity.section("fields").getString(entity.string("orgField")), granted.getHasPermOrgs().get(0));
        }
        return Store.query("hrpi_employee", Arrays.asList(new QFilter("user", "=", userId)), null).stream()
                .flatMap(employee -> Store.query("hrpi_depemp", Arrays.asList(new QFilter("person.id", "=", employee.get("person.id"))), null).stream())
                .map(job -> job.getDynamicObject("org")).filter(java.util.Objects::nonNull).findFirst().orElse(null);
    }

    /** Clicks a cell of an entry grid. */
    public static void cellClick(FormView view, String entryKey, String fieldKey, int row) {
        kd.bos.form.control.EntryGrid grid = view.getControl(entryKey);
        kd.bos.form.control.events.CellClickEvent event = new kd.bos.form.control.events.CellClickEvent(grid, fieldKey, row);
        new ArrayList<>(grid.getCellClickListeners()).forEach(listener -> listener.cellClick(event));
    }

    /** Gives an attachment of the panel a description, then tells the panel's mark listeners. */
    public static void markAttachment(FormView view, String panelKey, String uid, String description) {
        kd.bos.servicehelper.AttachmentServiceHelper.mark(uid, description);
        kd.bos.form.control.AttachmentPanel panel = view.getControl(panelKey);
        kd.bos.form.control.events.AttachmentMarkEvent event = new kd.bos.form.control.events.AttachmentMarkEvent(panel, uid, description);
        new ArrayList<>(panel.getMarkListeners()).forEach(listener -> listener.mark(event));
    }

    /** Removes an attachment of the panel, then tells the panel's upload listeners. */
    public static void removeAttachment(FormView view, String panelKey, String uid) {
        kd.bos.servicehelper.AttachmentServiceHelper.remove(view.getEntityId(), view.getModel().getDataEntity().getPkValue(), uid);
        kd.bos.form.control.AttachmentPanel panel = view.getControl(panelKey);
        Map<String, Object> url = new LinkedHashMap<>();
        url.put("uid", uid);
        kd.bos.form.control.events.UploadEvent event = new kd.bos.form.control.events.UploadEvent(panel, new Object[]{url});
        new ArrayList<>(panel.getUploadListeners()).forEach(listener -> listener.afterRemove(event));
    }

    /**
     * The user closes the form: after beforeClosed, a form whose data the user changed (a property still marked
     * changed) asks to confirm and stays open; otherwise it closes. Returns whether it closed.
     */
    public static boolean closeByUser(FormView view) {
        kd.bos.form.events.BeforeClosedEvent event = new kd.bos.form.events.BeforeClosedEvent(view);
        view.fire(plugin -> plugin.beforeClosed(event));
        if (event.isCancel()) {
            return false;
        }
        DynamicObject data = view.getModel().getDataEntity();
        boolean changed = data.getDataEntityState().hasBizChanged() || data.toMap().values().stream()
                .filter(v -> v instanceof kd.bos.dataentity.entity.DynamicObjectCollection)
                .flatMap(v -> ((kd.bos.dataentity.entity.DynamicObjectCollection) v).stream())
                .anyMatch(row -> row.getDataEntityState().hasBizChanged());
        if (view.getModel().getDataChanged() && changed) {
            view.getNotifications().add("confirm: " + ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？", "Host_1", "bos-host"));
            return false;
        }
        view.close();
        return true;
    }

    /**
     * Prints a bill with its form's print plug-ins: the form's data source holds the bill's row (fields by
     * property, references as x.id and x.name), then each custom data source gets the rows the plug-ins add.
     */
    public static Map<String, List<kd.bos.print.core.data.DataRowSet>> print(String formId, Object pkId) {
        FormMeta meta = FormMeta.load(formId);
        List<kd.bos.print.core.plugin.AbstractPrintPlugin> plugins = new ArrayList<>();
        meta.array("printPlugins").forEach(className -> plugins.add(newPlugin(className)));
        kd.bos.print.core.data.DataRowSet row = new kd.bos.print.core.data.DataRowSet();
        putPrintFields(row, Store.load(meta.getTable(), pkId));
        // Every entry that the form declares is printed, empty where the bill has no rows.
        meta.section("entries").keySet().stream().filter(entry -> row.getField(entry) == null)
                .forEach(entry -> row.put(entry, new kd.bos.print.core.data.field.CollectionField()));
        Map<String, List<kd.bos.print.core.data.DataRowSet>> printed = new LinkedHashMap<>();
        printed.put(formId, new ArrayList<>(java.util.Collections.singletonList(row)));
        kd.bos.print.core.plugin.event.AfterLoadDataEvent loaded = new kd.bos.print.core.plugin.event.AfterLoadDataEvent(
                new kd.bos.print.core.data.datasource.PrtDataSource(formId), printed.get(formId));
        plugins.forEach(plugin -> plugin.afterLoadData(loaded));
        for (Object dsName : meta.array("printDataSources")) {
            kd.bos.print.core.plugin.event.CustomDataLoadEvent custom = new kd.bos.print.core.plugin.event.CustomDataLoadEvent(
                    new kd.bos.print.core.data.datasource.PrtDataSource((String) dsName));
            plugins.forEach(plugin -> plugin.loadCustomData(custom));
            printed.put((String) dsName, custom.getCustomDataRows());
        }
        return printed;
    }

    /** Opens a bill on mobile: a new one without a pk id. */
    public static FormView openMobileBill(String formId, Object pkId) {
        kd.bos.bill.MobileBillShowParameter parameter = new kd.bos.bill.MobileBillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        return open(parameter, null);
    }

    /**
     * Runs the report's query: the filter panel's values go to the report-list data plug-in that the metadata
     * names under reportPlugin, unless a form plug-in's verifyQuery refuses; the view keeps the rows.
     */
    public static void queryReport(ReportView view) {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(new FilterInfo(view.getModel().getDataEntity()));
        boolean[] verified = {true};
        view.fire(plugin -> {
            if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(param)) {
                verified[0] = false;
            }
        });
        if (!verified[0]) {
            return;
        }
        String className = view.getMeta().string("reportPlugin");
        AbstractReportListDataPlugin plugin = newPlugin(className);
        DataSet rows;
        try {
            rows = plugin.query(param, null);
        } catch (Throwable e) {
            throw new IllegalStateException("query of " + view.getMeta().getId(), e);
        }
        view.getRows().clear();
        rows.forEach(row -> view.getRows().add(row.toMap()));
    }

    /** Clicks a field's F7: its listeners may filter the list of the referenced entity, which opens as a picker. */
    public static FormView clickF7(FormView view, String fieldName) {
        BasedataEdit edit = view.getControl(fieldName);
        ListShowParameter picker = new ListShowParameter();
        picker.setBillFormId(view.getMeta().section("fields").getString(fieldName));
        picker.setLookUp(true);
        DynamicObjectType type = view.getModel().getDataEntity().getDynamicObjectType();
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, type.register(fieldName), picker);
        new ArrayList<>(edit.getBeforeF7SelectListeners()).forEach(listener -> listener.beforeF7Select(event));
        event.getCustomQFilters().stream().filter(java.util.Objects::nonNull).forEach(picker.getListFilterParameter().getQFilters()::add);
        view.showForm(picker);
        return view.getChildren().get(view.getChildren().size() - 1);
    }

    /**
     * Clicks a hyperlink of a list row: the row becomes the current one; uncancelled, the row's bill opens and is
     * returned (else null).
     */
    public static FormView clickHyperLink(ListView view, int rowIndex, String fieldName) {
        selectRows(view, rowIndex);
        HyperLinkClickArgs args = new HyperLinkClickArgs(fieldName, rowIndex);
        fireList(view, plugin -> plugin.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            FormMeta entity = FormMeta.load(view.getMeta().getEntity());
            BillShowParameter bill = entity.flag("baseData") ? new BaseShowParameter() : new BillShowParameter();
            bill.setFormId(entity.getId());
            bill.setPkId(view.getSelectedPks().get(0));
            int opened = view.getChildren().size();
            view.showForm(bill);
            return view.getChildren().size() > opened ? view.getChildren().get(opened) : null;
        }
        return null;
    }

    /**
     * Exports the form's print to a file with its enabled print template (bas_manageprinttpl): the file takes
     * the template's name, which the print plug-ins named under printPlugins may change. Null without a template.
     */
    public static String exportPrint(FormView view) {
        List<DynamicObject> templates = Store.query("bas_manageprinttpl", Arrays.asList(
                new QFilter("billformid", "=", view.getMeta().getId()), new QFilter("enable", "=", "1")), null);
        if (templates.isEmpty()) {
            return null;
        }
        ExpFileEvent event = new ExpFileEvent(view, templates.get(0).getString("name"));
        view.getMeta().array("printPlugins").forEach(className -> Host.<AbstractPrintPlugin>newPlugin(className).beforeExpFile(event));
        return event.getFileName();
    }

    /** Exports the report's rows to Excel: the file takes the last name the plug-ins give, else the form's name. */
    public static String exportExcel(ReportView view) {
        List<String> names = new ArrayList<>();
        view.fire(plugin -> {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).setExcelName(names);
            }
        });
        return names.isEmpty() ? view.getMeta().getName() : names.get(names.size() - 1);
    }

    /** Deletes the rows selected in the grid of the form's entry (the first one that its metadata names). */
    private static void deleteEntryRows(FormView view) {
        String entryKey = view.getMeta().section("entries").keySet().stream().findFirst().orElse("entryentity");
        int[] rows = view.<EntryGrid>getControl(entryKey).getSelectRows();
        Arrays.sort(rows);
        for (int i = rows.length - 1; i >= 0; i--) {
            view.getModel().deleteEntryRow(entryKey, rows[i]);
        }
        view.<EntryGrid>getControl(entryKey).selectRows(new int[0]);
    }

    /** Selects rows of an entry grid; the last one becomes the entry's current row. */
    public static void selectEntryRows(FormView view, String entryKey, int... rowIndexes) {
        view.<EntryGrid>getControl(entryKey).selectRows(rowIndexes);
        if (rowIndexes.length > 0) {
            view.getFormDataModel().setEntryCurrentRowIndex(entryKey, rowIndexes[rowIndexes.length - 1]);
        }
    }

    /** Points at a button with a tips popup: a cancel in beforeShowTips keeps it closed, else the popup form opens. */
    public static FormView showTips(FormView view, String key) {
        Button button = view.getControl(key);
        BeforeShowTipsEvent before = new BeforeShowTipsEvent(button);
        new ArrayList<>(button.getTipsListeners()).forEach(listener -> listener.beforeShowTips(before));
        if (before.isCancel()) {
            return null;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(view.getMeta().section("tips").getString(key));
        FormView popup = open(parameter, view);
        view.getChildren().add(popup);
        AfterShowTipsEvent after = new AfterShowTipsEvent(button);
        new ArrayList<>(button.getTipsListeners()).forEach(listener -> listener.afterShowTips(after));
        return popup;
    }

    /** Chooses rows in a picker list and confirms: the picker returns them to its parent and closes. */
    public static void pick(ListView picker, int... rowIndexes) {
        selectRows(picker, rowIndexes);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        picker.getSelectedPks().forEach(pk -> rows.add(new ListSelectedRow(pk)));
        picker.returnDataToParent(rows);
        picker.close();
    }

    /** Answers the confirm box the form shows: confirmCallBack fires with its callback id. */
    public static void answerConfirm(FormView view, MessageBoxResult result) {
        ConfirmCallBackListener callBack = view.getConfirmCallBack();
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, callBack.getCallBackId(), result);
        view.fire(plugin -> plugin.confirmCallBack(event));
    }

    /**
     * Clicks an item of a toolbar: false when a beforeItemClick listener cancels it, else itemClick is heard and the
     * operation that the metadata's toolbar gives the item runs. A list's toolbar is heard by every list plug-in.
     */
    public static boolean itemClick(FormView view, String toolbarKey, String itemKey) {
        Control toolbar = view.getControl(toolbarKey);
        List<ItemClickListener> listeners = new ArrayList<>(toolbar.getItemClickListeners());
        if (view instanceof ListView) {
            listeners.clear();
            listeners.addAll(view.getPlugins().stream().filter(p -> p instanceof AbstractListPlugin).map(Host::itemListener)
                    .collect(java.util.stream.Collectors.toList()));
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey);
        listeners.forEach(listener -> listener.beforeItemClick(before));
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent event = new ItemClickEvent(toolbar, itemKey);
        listeners.forEach(listener -> listener.itemClick(event));
        String operateKey = view.getMeta().section("toolbar").getString(itemKey);
        if (operateKey != null) {
            operate(view, operateKey);
        }
        return true;
    }

    private static ItemClickListener itemListener(AbstractFormPlugin plugin) {
        return new ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent evt) {
                plugin.itemClick(evt);
            }

            @Override
            public void beforeItemClick(BeforeItemClickEvent evt) {
                plugin.beforeItemClick(evt);
            }
        };
    }

    /** Runs an early-warning schedule as the host's early-warning service does; gives the messages sent. */
    public static List<DynamicObject> earlyWarn(WarnSchedule schedule) {
        return EarlyWarnService.run(schedule);
    }

    /**
     * The operation plug-ins that the metadata names (opPlugins) run on the selected rows of a list, or on the form's
     * data, with the operation's option, whose variables they set for the form; a list's submit
     * saves the rows as they leave them.
     */
    private static DynamicObject[] runOperationPlugins(FormView view, String operateKey, kd.bos.dataentity.OperateOption option) {
        JSONArray classNames = view.getMeta().array("opPlugins");
        String entity = view.getMeta().getEntity();
        List<DynamicObject> data = new ArrayList<>();
        if (view instanceof ListView) {
            ((ListView) view).getSelectedPks().forEach(pk -> Optional.ofNullable(Store.load(entity, pk)).ifPresent(data::add));
        } else {
            data.add(view.getModel().getDataEntity());
        }
        BeginOperationTransactionArgs args = new BeginOperationTransactionArgs(operateKey, data.toArray(new DynamicObject[0]));
        for (String className : classNames.toJavaList(String.class)) {
            AbstractOperationServicePlugIn plugin = newPlugin(className);
            plugin.setOption(option);
            plugin.beginOperationTransaction(args);
        }
        return args.getDataEntities();
    }

    /**
     * The values a common filter column with a referenced entity offers: that entity's rows passing the filters the
     * list plug-ins set in filterColumnSetFilter, as items of name and id.
     */
    private static void fillFilterItems(ListView view) {
        for (FilterColumn column : view.getFilterColumns()) {
            if (column.getRefEntityId() == null) {
                continue;
            }
            SetFilterEvent event = new SetFilterEvent(column, new ArrayList<>());
            fireList(view, plugin -> plugin.filterColumnSetFilter(event));
            for (DynamicObject row : Store.query(column.getRefEntityId(), event.getQFilters(), null)) {
                ((kd.bos.filter.CommonFilterColumn) column).getComboItems().add(new kd.bos.form.field.ComboItem(
                        new LocaleString(row.getString("name")), String.valueOf(row.getPkValue())));
            }
        }
    }

    /** Enables or disables the selected rows of a list (or the form's data) in the store. */
    private static void setEnable(FormView view, String enable, OperationResult result) {
        List<Object> pks = view instanceof ListView ? ((ListView) view).getSelectedPks()
                : java.util.Collections.singletonList(view.getModel().getDataEntity().getPkValue());
        for (Object pk : new ArrayList<>(pks)) {
            DynamicObject row = Store.load(view.getMeta().getTable(), pk);
            if (row != null) {
                row.set("enable", enable);
                Store.save(row);
                result.getSuccessPkIds().add(pk);
            }
        }
        refresh(view);
    }

    /** Clicks a row of an entry grid or card entry: it becomes the current row and the row click listeners hear it. */
    public static void entryRowClick(FormView view, String entryKey, int row) {
        EntryGrid grid = view.getControl(entryKey);
        grid.selectRows(row);
        kd.bos.form.control.events.RowClickEvent event = new kd.bos.form.control.events.RowClickEvent(grid, row);
        new ArrayList<>(grid.getRowClickListeners()).forEach(listener -> listener.entryRowClick(event));
    }

    /**
     * Runs an operation on one entry that the metadata's operationEntries gives the operation key: newentry adds a
     * row, deleteentry deletes the rows selected in its grid. As the host's entry operations and refresh run on the
     * page alone, they hand afterDoOperation no operation result.
     */
    private static void runEntryOperation(FormView view, String type, String entryKey) {
        if ("newentry".equals(type)) {
            view.getModel().createNewEntryRow(entryKey);
        } else if ("deleteentry".equals(type)) {
            int[] rows = view.<EntryGrid>getControl(entryKey).getSelectRows();
            Arrays.sort(rows);
            for (int i = rows.length - 1; i >= 0; i--) {
                view.getModel().deleteEntryRow(entryKey, rows[i]);
            }
            view.<EntryGrid>getControl(entryKey).selectRows(new int[0]);
        }
    }

    /** Selects a page of a tab: the page becomes its active one and the tab's select listeners hear it. */
    public static void selectTab(FormView view, String tabKey, String pageKey) {
        kd.bos.form.container.Tab tab = view.getControl(tabKey);
        tab.activeTab(pageKey);
        kd.bos.form.control.events.TabSelectEvent event = new kd.bos.form.control.events.TabSelectEvent(tab, pageKey);
        new ArrayList<>(tab.getTabSelectListeners()).forEach(listener -> listener.tabSelected(event));
    }

    /** A printed row: fields by property, references as x.id and x.name, entries as collections of such rows. */
    private static void putPrintFields(kd.bos.print.core.data.DataRowSet row, DynamicObject data) {
        data.toMap().forEach((key, value) -> {
            if (value instanceof DynamicObject) {
                row.put(key + ".id", new kd.bos.print.core.data.field.TextField(((DynamicObject) value).getPkValue()));
                row.put(key + ".name", new kd.bos.print.core.data.field.TextField(((DynamicObject) value).get("name")));
            } else if (value instanceof DynamicObjectCollection) {
                kd.bos.print.core.data.field.CollectionField rows = new kd.bos.print.core.data.field.CollectionField();
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    kd.bos.print.core.data.DataRowSet printed = new kd.bos.print.core.data.DataRowSet();
                    putPrintFields(printed, entryRow);
                    rows.getRows().add(printed);
                }
                row.put(key, rows);
            } else {
                row.put(key, new kd.bos.print.core.data.field.TextField(value));
            }
        });
    }

    /**
     * A list operation's condition validator (the metadata's validations: key to field, values and message) refuses
     * the selected rows whose field holds none of the values: they fail with its message instead of succeeding.
     */
    private static void validateRows(ListView view, String operateKey, OperationResult result) {
        JSONObject validation = view.getMeta().section("validations").getJSONObject(operateKey);
        if (validation == null) {
            return;
        }
        for (Object pk : view.getSelectedPks()) {
            DynamicObject row = Store.load(view.getMeta().getTable(), pk);
            if (row == null || !validation.getJSONArray("values").contains(row.getString(validation.getString("field")))) {
                result.getSuccessPkIds().remove(pk);
                result.getAllErrorOrValidateInfo().add(new OperateInfo(pk, validation.getString("message")));
            }
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
    }

    /**
     * Exports the list as its export does: a row a list row, of the shown columns' values under the captions
     * that the metadata's columns give (name, else key); the export plug-ins among the list's plug-ins change
     * the rows before they are written. Gives the rows written.
     */
    public static List<List<Object>> exportList(ListView view) {
        List<KeyValue> captions = new ArrayList<>();
        for (Object item : view.getMeta().array("columns")) {
            JSONObject column = (JSONObject) item;
            if (view.isColumnShown(column.getString("key"))) {
                captions.add(new KeyValue(column.getString("key"), column.getString("name") == null ? column.getString("key") : column.getString("name")));
            }
        }
        List<List<Object>> rows = new ArrayList<>();
        view.getPackagedRows().forEach(row -> rows.add(new ArrayList<>(row.values())));
        BeforeWriteDataEventArgs args = new BeforeWriteDataEventArgs(rows, captions);
        view.fire(plugin -> {
            if (plugin instanceof HRExportPlugin) {
                ((HRExportPlugin) plugin).beforeWriteData(args);
            }
        });
        return rows;
    }

    private static final Map<String, FormView> VIEWS = new java.util.concurrent.ConcurrentHashMap<>();

    /** The open form of that page id, or null. */
    public static FormView view(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    /** An event the client sends to the form, by key: customEvent fires. */
    public static void customEvent(FormView view, String key) {
        kd.bos.form.events.CustomEventArgs args = new kd.bos.form.events.CustomEventArgs(view, key);
        view.fire(plugin -> plugin.customEvent(args));
    }
}
