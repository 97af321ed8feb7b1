// Stand-in for the host platform's FlexPanelAp: the design of a flex panel added to a form at run time.
package kd.bos.metadata.form.container;

public class FlexPanelAp {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
