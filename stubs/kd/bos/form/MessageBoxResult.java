// Stand-in for the host platform's MessageBoxResult: the button a user answered a message box with.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
