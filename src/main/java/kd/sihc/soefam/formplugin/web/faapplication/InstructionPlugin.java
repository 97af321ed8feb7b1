/*
 * Shows one application guide panel, chosen by the "applyformtype" custom parameter from the
 * opener; any other or missing value hides all three panels.
 */
package kd.sihc.soefam.formplugin.web.faapplication;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * description:申请指引
 *
 */
public class InstructionPlugin extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        String applyFormType = (String) this.getView().getFormShowParameter().getCustomParam("applyformtype");
        this.promptVisible(applyFormType);
    }

    /**
     * Each panel's visibility is set explicitly; for example, "B" shows proutbapplyinstruction and
     * hides the other two.
     */
    public void promptVisible(String applyFormType) {
        this.getView().setVisible("A".equals(applyFormType), new String[]{"notgacapplyinstruction"});
        this.getView().setVisible("B".equals(applyFormType), new String[]{"proutbapplyinstruction"});
        this.getView().setVisible("C".equals(applyFormType), new String[]{"oboutbapplyinstruction"});
    }
}
