// Stand-in for the HR platform's HRDynamicFormBasePlugin: the base of the HR dynamic form plug-ins.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDynamicFormBasePlugin extends AbstractFormPlugin {
}
