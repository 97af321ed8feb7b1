// Stand-in for the base-service app's TempManageQueryService: the variables of a use scene's templates
// (soebs_tempvariable: usescene, fieldname, name) from the store.
package kd.sihc.soebs.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sihc.soebs.common.constants.MsgTemplateConstants;

public class TempManageQueryService {

    public DynamicObject[] getTempVariables(Long useSceneId) {
        return BusinessDataServiceHelper.load(MsgTemplateConstants.TEMP_VARIABLE, "id,fieldname,name",
                new QFilter[]{new QFilter("usescene.id", "=", useSceneId)});
    }

    public DynamicObject[] queryVariablesNameByField(String fieldName, Long useSceneId) {
        return BusinessDataServiceHelper.load(MsgTemplateConstants.TEMP_VARIABLE, "id,fieldname,name",
                new QFilter[]{new QFilter("usescene.id", "=", useSceneId), new QFilter("fieldname", "=", fieldName)});
    }
}
