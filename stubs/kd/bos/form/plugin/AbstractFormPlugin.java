// Stand-in for the host platform's AbstractFormPlugin: the form events a plug-in can hear, empty where the host does nothing more.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.CustomEventArgs;

public class AbstractFormPlugin implements ClickListener {

    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            view.<Control>getControl(key).addClickListener(this);
        }
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterLoadData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void click(EventObject evt) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            view.<Control>getControl(key).addItemClickListener(new ItemClickListener() {
                @Override
                public void itemClick(ItemClickEvent evt) {
                    AbstractFormPlugin.this.itemClick(evt);
                }

                @Override
                public void beforeItemClick(BeforeItemClickEvent evt) {
                    AbstractFormPlugin.this.beforeItemClick(evt);
                }
            });
        }
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    public void onGetControl(kd.bos.form.events.OnGetControlArgs args) {
    }

    @Override
    public void beforeClick(kd.bos.form.control.events.BeforeClickEvent evt) {
    }

    public void customEvent(CustomEventArgs e) {
    }
}
