// Stand-in for the host platform's ShowFormHelper: builds the show parameters of common forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** A picker list of the form's entity. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        // isMultiSelect is ignored in this stub; the platform's helper sets multi-select from it.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        parameter.setLookUp(true);
        return parameter;
    }
}
