// Stand-in for the host platform's IFormView: what a plug-in can ask of and do to its form.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    String getPageId();

    String getEntityId();

    IFormView getParentView();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    OperationResult invokeOperation(String operateKey);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object returnData);

    void close();

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void previewAttachment(Map<String, Object> attachment);

    void download(String url);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBackListener);

    void sendFormAction(IFormView view);

    void updateView(String key, int rowIndex);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    <T> T getService(Class<T> serviceClass);

    IFormView getView(String pageId);

    void showLoading(LocaleString message);

    void hideLoading();
}
