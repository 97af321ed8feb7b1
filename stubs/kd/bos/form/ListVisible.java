// Stand-in for the host platform's ListVisible: where a list column shows, as bits (INIT: the list, LOOKUP: a picker).
package kd.bos.form;

public enum ListVisible {
    INIT(1),
    LOOKUP(2);

    private final int visible;

    ListVisible(int visible) {
        this.visible = visible;
    }

    public int getVisible() {
        return visible;
    }
}
