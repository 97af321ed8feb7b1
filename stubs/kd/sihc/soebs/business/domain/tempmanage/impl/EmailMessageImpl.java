// Stand-in for the base-service app's EmailMessageImpl: fills the variables of a rich-text (HTML) e-mail template.
package kd.sihc.soebs.business.domain.tempmanage.impl;

public class EmailMessageImpl extends OtherMessageImpl {

    /** Values are escaped for the HTML of the mail. */
    @Override
    protected String format(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
