// Stand-in for the base-service app's BeforeCheckAuthorEventArgs: the entity, operation and ids a pre-check authorises.
package kd.sihc.soebs.business.form.events;

import kd.bos.form.operate.AbstractOperate;

public class BeforeCheckAuthorEventArgs {

    private final AbstractOperate option;

    private String entityNumber;

    private String operationKey;

    private Object[] ids = new Object[0];

    public BeforeCheckAuthorEventArgs(AbstractOperate option) {
        this.option = option;
    }

    public AbstractOperate getOption() {
        return option;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public Object[] getIds() {
        return ids;
    }

    public void setIds(Object[] ids) {
        this.ids = ids;
    }
}
