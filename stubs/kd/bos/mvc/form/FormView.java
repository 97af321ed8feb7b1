// Stand-in for the host platform's form view: keeps in memory what the form shows and what was done to it.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormMeta;
import kd.bos.host.Host;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ConfirmTypes;

public class FormView implements IFormView {

    private final FormShowParameter formShowParameter;

    private final FormMeta meta;

    private final FormView parentView;

    private final FormDataModel model = new FormDataModel(this);

    private final List<AbstractFormPlugin> plugins = new ArrayList<>();

    private final Map<String, Control> controls = new HashMap<>();

    private final Map<String, String> pageCache = new HashMap<>();

    private final Map<String, Boolean> visible = new LinkedHashMap<>();

    private final Map<String, Boolean> enabled = new LinkedHashMap<>();

    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();

    private final List<String> notifications = new ArrayList<>();

    private final List<Map<String, Object>> previewedAttachments = new ArrayList<>();

    private final List<FormView> children = new ArrayList<>();

    private Object returnData;

    private boolean closed;

    public FormView(FormShowParameter formShowParameter, FormMeta meta, FormView parentView) {
        this.formShowParameter = formShowParameter;
        this.meta = meta;
        this.parentView = parentView;
        if (parentView != null) {
            formShowParameter.setParentPageId(parentView.getPageId());
        }
    }

    public FormMeta getMeta() {
        return meta;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** Fires an event on each of the form's plug-ins, in order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public Map<String, Boolean> getVisible() {
        return visible;
    }

    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    public Map<String, Map<String, Object>> getControlMetadata() {
        return controlMetadata;
    }

    public List<Map<String, Object>> getPreviewedAttachments() {
        return previewedAttachments;
    }

    public List<FormView> getChildren() {
        return children;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public FormDataModel getFormDataModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.getEntity();
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    /**
     * Each call wraps this view's own map, so the cache lives only as long as this object, unlike
     * the platform's page cache, which is kept by page id across requests.
     */
    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    /** One control a key, of the class that the metadata's controls name (Control where none is named). */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (!controls.containsKey(key)) {
            // The plug-ins may give a control that the page builds on the client.
            kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(key);
            fire(plugin -> plugin.onGetControl(args));
            if (args.getControl() != null) {
                controls.put(key, args.getControl());
            }
        }
        return (T) controls.computeIfAbsent(key, k -> {
            String type = meta.section("controls").getString(k);
            try {
                return type == null ? new Control(k, this)
                        : (Control) Class.forName(type).getConstructor(String.class, IFormView.class).newInstance(k, this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return Host.operate(this, operateKey);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enabled.put(key, enable);
        }
    }

    /**
     * Notifications are only recorded with a prefix, where the platform shows them as a message on
     * the page.
     */
    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (deferredForms != null && parameter.getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer) {
            deferredForms.add(parameter);
            return;
        }
        FormView child = Host.open(parameter, this);
        if (child != null) {
            children.add(child);
        }
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    @Override
    public void close() {
        // No page closes here: the view is only marked closed and reported to the host once, and a
        // second call does nothing.
        if (!closed) {
            closed = true;
            Host.closed(this);
        }
    }

    /**
     * Does nothing in this stub, whereas the platform's view sends the model's current values to
     * the page.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    @Override
    public void previewAttachment(Map<String, Object> attachment) {
        previewedAttachments.add(attachment);
    }

    private final List<String> downloads = new ArrayList<>();

    public List<String> getDownloads() {
        return downloads;
    }

    @Override
    public void download(String url) {
        // The URL is only recorded, where the platform makes the browser fetch it.
        downloads.add(url);
    }

    private ConfirmCallBackListener confirmCallBack;

    /** A confirm box is shown as a notification and waits for the user's answer. */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBackListener) {
        notifications.add("confirm: " + message);
        // Only one listener is kept, so a second confirm replaces the first one's listener.
        this.confirmCallBack = callBackListener;
    }

    public ConfirmCallBackListener getConfirmCallBack() {
        return confirmCallBack;
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void updateView(String key, int rowIndex) {
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    private final List<String> operations = new ArrayList<>();

    /** The keys of the operations run on the form, in order. */
    public List<String> getOperations() {
        return operations;
    }

    /** Enables or locks fields of one entry row, kept as "row:key". */
    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            this.enabled.put(rowIndex + ":" + key, enable);
        }
    }

    private final List<Map<String, Object>> clientActions = new ArrayList<>();

    /** The actions sent to the page in the browser: each with its name under "action" and its parameter under "param". */
    public List<Map<String, Object>> getClientActions() {
        return clientActions;
    }

    /** The client proxy records each action; a slide bill that it shows opens as a child form of this one, which then hears afterShowSlideBill. */
    @Override
    public <T> T getService(Class<T> serviceClass) {
        if (!IClientViewProxy.class.equals(serviceClass)) {
            return null;
        }
        IClientViewProxy proxy = (actionName, param) -> {
            Map<String, Object> action = new LinkedHashMap<>();
            action.put("action", actionName);
            action.put("param", param);
            clientActions.add(action);
            if ("showSlideBill".equals(actionName) && param instanceof Map) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId((String) ((Map<?, ?>) param).get("formId"));
                showForm(parameter);
                Host.customEvent(children.get(children.size() - 1), "afterShowSlideBill");
            }
            if ("InvokeControlMethod".equals(actionName) && "insertText".equals(((Map<?, ?>) param).get("methodname"))) {
                // The rich text box inserts the text at its cursor, here its end.
                kd.bos.form.control.RichTextEditor editor = getControl((String) ((Map<?, ?>) param).get("key"));
                Object[] args = (Object[]) ((Map<?, ?>) param).get("args");
                editor.setText((editor.getText() == null ? "" : editor.getText()) + args[0]);
            }
        };
        return serviceClass.cast(proxy);
    }

    private List<FormShowParameter> deferredForms;

    private kd.bos.dataentity.entity.LocaleString loading;

    /** While the form opens, the forms it shows in its containers wait until it is bound, as the client loads them then. */
    public void beginOpen() {
        deferredForms = new ArrayList<>();
    }

    public void endOpen() {
        List<FormShowParameter> shown = deferredForms;
        deferredForms = null;
        shown.forEach(this::showForm);
    }

    public kd.bos.dataentity.entity.LocaleString getLoading() {
        return loading;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }

    @Override
    public void showLoading(kd.bos.dataentity.entity.LocaleString message) {
        loading = message;
    }

    @Override
    public void hideLoading() {
        loading = null;
    }

    private final List<kd.bos.form.events.ClosedCallBackEvent> closedCallBacks = new ArrayList<>();

    /** The closed callbacks that the children closed with, and the data they returned, in order. */
    public List<kd.bos.form.events.ClosedCallBackEvent> getClosedCallBacks() {
        return closedCallBacks;
    }
}
