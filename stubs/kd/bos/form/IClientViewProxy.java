// Stand-in for the host platform's IClientViewProxy: the actions a form sends to the client.
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String actionName, Object param);
}
