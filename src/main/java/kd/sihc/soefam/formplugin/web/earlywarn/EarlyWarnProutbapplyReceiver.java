/*
 * Resolves the users who receive an outbound-visit warning. It reads the context's warning rows
 * and takes the first one not yet flagged issendrecper. If that row has a person who is not on the
 * white list from WhiteListQueryService, the person is kept, and the row is flagged either way.
 * The kept person id is then mapped to a user id through the HR person service. When no person is
 * kept or the service returns no data, the result holds just 0L.
 */
package kd.sihc.soefam.formplugin.web.earlywarn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnCustomReceiver;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.sihc.soebs.business.queryservice.WhiteListQueryService;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;

/**
 * @Description: 获取出访申请预警对应的接收人
 */
public class EarlyWarnProutbapplyReceiver implements IEarlyWarnCustomReceiver {

    private static final WhiteListQueryService WHITE_LIST_QUERY_SERVICE = ServiceFactory.getService(WhiteListQueryService.class);
    private static final Log LOG = LogFactory.getLog(EarlyWarnProutbapplyReceiver.class);

    @Override
    public List<Long> getReceiverIds(EarlyWarnContext earlyWarnContext, DynamicObject[] dynamicObjects) {
        // This map is passed as the service call's only argument, with the person ids under the
        // key "person".
        Map<String, List<Long>> idMaps = new HashMap<>(1);
        //得到出访白名单
        List<Long> whiteListPerson = WHITE_LIST_QUERY_SERVICE.getWhiteListPerson();
        List<Long> personIds = new ArrayList<>(dynamicObjects.length);
        // The loop reads the context's warning rows, not the dynamicObjects argument, which only
        // sets the list's initial capacity.
        for (DynamicObject dynamicObject : earlyWarnContext.getWarnDataList()) {
            // Any non-null issendrecper value marks a row as already handled.
            if(dynamicObject.get("issendrecper") != null){
                continue;
            }
            if(dynamicObject.get("person") != null && !whiteListPerson.contains(dynamicObject.getLong("person.id"))) {
                personIds.add(dynamicObject.getLong("person.id"));
            }
            // The row is flagged and the loop stops whether or not a person was added, so a
            // white-listed or person-less row still uses up this call; a later call over the same
            // rows moves on to the next unflagged one.
            dynamicObject.set("issendrecper", 1);
            break;
        }
        LOG.info("EarlyWarnProutbapplyReceiver.getReceiverIds.personIds:{}", personIds );
        List<Long> receiverIds = new ArrayList<>(personIds.size());
        idMaps.put("person", personIds);
        // With no person, the result is the single value 0L rather than an empty list.
        if(personIds.size() == 0){
            receiverIds.add(0L);
            return receiverIds;
        }
        // 根据人员id查询用户id
        Object userResult = HRMServiceHelper.invokeHRMPService("hrpi",
                "IHRPIPersonService", "getUserIdByPersonInfo", new Object[]{idMaps});
        // The result is cast to HashMap. Its "data" entry is read as a map from person id to a map
        // whose "user" entry holds the user id.
        Object data = ((HashMap<?, ?>) userResult).get("data");
        if(data != null) {
            HashMap<Long, Object> dataId = (HashMap<Long, Object>) data;
            for (Long pid : personIds) {
                HashMap<String, Long> userData = (HashMap<String, Long>) dataId.get(pid);
                Long userId = userData.get("user");
                receiverIds.add(userId);
            }
        }else{
            receiverIds.add(0L);
        }
        LOG.info("EarlyWarnProutbapplyReceiver.getReceiverIds.receiverIds:{}", receiverIds );
        return receiverIds;
    }

}
