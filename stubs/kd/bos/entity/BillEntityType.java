// Stand-in for the host platform's BillEntityType: the entity type of a bill form.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }
}
