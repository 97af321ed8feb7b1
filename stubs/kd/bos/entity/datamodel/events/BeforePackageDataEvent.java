// Stand-in for the host platform's BeforePackageDataEvent: the rows of a list page about to be packaged.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BeforePackageDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectCollection pageData;

    public BeforePackageDataEvent(Object source, DynamicObjectCollection pageData) {
        super(source);
        this.pageData = pageData;
    }

    public DynamicObjectCollection getPageData() {
        return pageData;
    }
}
