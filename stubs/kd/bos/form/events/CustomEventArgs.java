// Stand-in for the host platform's CustomEventArgs: an event the page sends by name.
package kd.bos.form.events;

public class CustomEventArgs {

    private final String key;

    public CustomEventArgs(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
