// Stand-in for the host platform's MessageBoxResult: how a confirm box was answered.
package kd.bos.form;

public enum MessageBoxResult {
    Yes,
    No,
    Cancel
}
