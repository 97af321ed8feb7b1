// Stand-in for the HR platform's HRDataBaseEdit: the base of HR base-data form and list plug-ins.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDataBaseEdit extends AbstractFormPlugin {
}
