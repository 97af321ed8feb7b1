// Stand-in for the host platform's IEarlyWarnDataSource: the plug-in that gives a schedule its data.
package kd.bos.entity.earlywarn.warn.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface IEarlyWarnDataSource {

    List<QFilter> buildFilter(String dataSourceEntity, FilterCondition filterCondition, EarlyWarnContext context);

    DynamicObjectCollection getData(String dataSourceEntity, List<QFilter> filters, EarlyWarnContext context);

    List<Map<String, Object>> getCommonFilterColumns(String sourceEntity);

    TreeNode getSingleMessageFieldTree(String sourceEntity);

    TreeNode getMergeMessageFieldTree(String sourceEntity);
}
