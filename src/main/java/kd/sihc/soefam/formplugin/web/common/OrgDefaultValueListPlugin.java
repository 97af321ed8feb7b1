/*
 * Clears the default value of the org id and org name common filter columns when the filter
 * container initialises, so no org is preset in the filter.
 */
package kd.sihc.soefam.formplugin.web.common;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin;

/**
 * 行政组织默认为空
 */
public class OrgDefaultValueListPlugin extends HRDynamicListBasePlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        for (FilterColumn commonFilterColumn : args.getCommonFilterColumns()) {
            String fieldName = commonFilterColumn.getFieldName();
            // Only these two field names are cleared; other common filter columns keep their
            // defaults.
            if ("org.id".equals(fieldName) || "org.name".equals(fieldName)) {
                commonFilterColumn.setDefaultValue("");
            }
        }

    }
}
