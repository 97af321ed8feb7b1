// Stand-in for the host platform's BeforePackageDataEvent: the page of rows a list is about to package.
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
