// Stand-in for the host platform's AnimationType: how a form appears.
package kd.bos.form;

public enum AnimationType {
    none
}
