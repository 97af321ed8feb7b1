// Stand-in for the host platform's ColumnDesc: a plain list column.
package kd.bos.entity.list.column;

public class ColumnDesc extends AbstractColumnDesc {

    public ColumnDesc(String fieldKey) {
        super(fieldKey);
    }
}
