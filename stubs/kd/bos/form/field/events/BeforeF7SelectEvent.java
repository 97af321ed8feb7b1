// Stand-in for the host platform's BeforeF7SelectEvent: the field whose F7 opens and the list it opens with.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient IDataEntityProperty property;

    private final transient FormShowParameter formShowParameter;

    private final transient List<QFilter> customQFilters = new ArrayList<>();

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
