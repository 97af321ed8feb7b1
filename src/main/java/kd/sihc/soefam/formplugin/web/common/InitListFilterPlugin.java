/*
 * Swaps a plain initstatus = '2' condition in the list's filters for the filter from
 * InitQueryService, which is appended on every setFilter call.
 */
package kd.sihc.soefam.formplugin.web.common;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.sihc.soefam.business.queryservice.InitQueryService;

/**
 * 只返回初始化的发布数据
 */
public class InitListFilterPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        List<QFilter> qFilters = evt.getQFilters();
        int initIndex = -1;
        for (int i = 0; i < qFilters.size(); i++) {
            // The match is on the filter's exact string form, and only the last matching index is
            // kept and removed.
            if ("initstatus = '2'".equals(qFilters.get(i).toString())) {
                initIndex = i;
            }
        }
        if (initIndex != -1) {
            qFilters.remove(initIndex);
        }

        // The filter is appended even when no plain condition was found.
        QFilter initFilter = InitQueryService.getInitFilter();
        qFilters.add(initFilter);
    }
}
