// Stand-in for the host platform's DataEntityState: which properties of a data object the user changed.
package kd.bos.dataentity.entity;

import java.util.BitSet;

public class DataEntityState {

    private final BitSet bizChanged = new BitSet();

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }

    public boolean isBizChanged(int ordinal) {
        return bizChanged.get(ordinal);
    }

    /** Whether any property is marked changed. */
    public boolean hasBizChanged() {
        return !bizChanged.isEmpty();
    }
}
