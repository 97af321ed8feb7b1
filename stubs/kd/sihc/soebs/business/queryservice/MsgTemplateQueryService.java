// Stand-in for the base-service app's MsgTemplateQueryService: message templates (soebs_msgtemplate) from the store.
package kd.sihc.soebs.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sihc.soebs.common.constants.MsgTemplateConstants;

public class MsgTemplateQueryService {

    /** The templates of the use scene that pass the filter, by number. */
    public DynamicObject[] queryMsgTemplate(QFilter filter, Long useSceneId) {
        return BusinessDataServiceHelper.load(MsgTemplateConstants.MSG_TEMPLATE, "id,number,name,usescene,sendchannel",
                new QFilter[]{filter, new QFilter("usescene.id", "=", useSceneId)}, "number");
    }

    /** The rich-text e-mail body of the template; null where there is no such template. */
    public String queryMsgTemplateStyle(Long templateId) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, MsgTemplateConstants.MSG_TEMPLATE);
        return template == null ? null : template.getString("emailtemplate");
    }
}
