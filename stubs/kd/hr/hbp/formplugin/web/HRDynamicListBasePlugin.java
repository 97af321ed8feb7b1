// Stand-in for the HR platform's HRDynamicListBasePlugin: the base of HR list plug-ins.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRDynamicListBasePlugin extends AbstractListPlugin {
}
