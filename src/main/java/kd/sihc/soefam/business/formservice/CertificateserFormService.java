package kd.sihc.soefam.business.formservice;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Form logic of the certificate forms.
 */
public class CertificateserFormService {

    /**
     * A modal picker of the certificates that pass the filter, titled with the caption; the chosen rows come
     * back to the close callback.
     */
    public ListShowParameter getCertificateListShowParameter(CloseCallBack closeCallBack, String caption, QFilter filter) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("soefam_certificate");
        parameter.setLookUp(true);
        parameter.setCaption(caption);
        // The given filter is added to the list's filters, so only matching certificates can be
        // picked. setLookUp puts the list into picking mode.
        parameter.getListFilterParameter().getQFilters().add(filter);
        parameter.setCloseCallBack(closeCallBack);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
