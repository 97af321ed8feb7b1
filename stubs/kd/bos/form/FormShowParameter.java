// Stand-in for the host platform's FormShowParameter: what a form is opened with.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FormShowParameter {

    private String formId;

    private String pageId = UUID.randomUUID().toString();

    private String caption;

    private final Map<String, Object> customParams = new HashMap<>();

    private CloseCallBack closeCallBack;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    private String parentPageId;

    /** The page id of the view that showed this form, null for a form opened on its own. */
    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    private kd.bos.bill.OperationStatus status = kd.bos.bill.OperationStatus.ADDNEW;

    private String appId;

    private final Map<String, Object> clientParams = new HashMap<>();

    private OpenStyle openStyle = new OpenStyle();

    public kd.bos.bill.OperationStatus getStatus() {
        return status;
    }

    public void setStatus(kd.bos.bill.OperationStatus status) {
        this.status = status;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Map<String, Object> getClientParams() {
        return clientParams;
    }

    public void setClientParam(String key, Object value) {
        clientParams.put(key, value);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    private AnimationType animationType;

    public AnimationType getAnimationType() {
        return animationType;
    }

    public void setAnimationType(AnimationType animationType) {
        this.animationType = animationType;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams.clear();
        this.customParams.putAll(customParams);
    }
}
