// Stand-in for the host platform's MobileFormShowParameter: a form opened on mobile.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
