// Stand-in for the host platform's ReportShowParameter: what a report form is opened with.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
}
