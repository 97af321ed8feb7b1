package kd.sihc.soefam.business.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.server.JobClient;
import kd.sihc.soefam.business.application.service.manageorg.ManageOrgApplicationService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * The filing rule task: re-runs the filing rules for employees in the background.
 */
public class FilPerRuleTask extends AbstractTask {

    /** 动作：按外事管理范围重算外事管理权 */
    private static final String ACTION_MANAGE_ORG = "0";

    /**
     * 纳入备案规则任务调度服务
     *
     * @param actionType  动作类型（0 按外事管理范围重算外事管理权，1 进入，2 退出）
     * @param ruleIds     要执行的备案规则，为空时执行全部规则（动作 0 时为外事管理范围）
     * @param employeeIds 员工
     * @param view        发起调度的页面
     * @return the dispatched job's id
     */
    public String dispatchRuleTask(String actionType, List<Long> ruleIds, List<Long> employeeIds, IFormView view) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("actiontype", actionType);
        params.put("ruleids", ruleIds);
        params.put("employeeids", employeeIds);
        // This is the entity id of the page that started the job.
        params.put("source", view.getEntityId());
        JobInfo jobInfo = new JobInfo();
        jobInfo.setName("soefam_filperruletask");
        jobInfo.setTaskClassname(FilPerRuleTask.class.getName());
        jobInfo.setParams(params);
        // This call only dispatches the job. execute runs later as a scheduled task, with these
        // params.
        return JobClient.dispatch(jobInfo);
    }

    /**
     * Action 0: the management units of the persons in the cadre groups of the given ranges are recomputed. No filing
     * rules of the entering and exiting actions (1, 2) are defined, so those do nothing more.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // Every other action type is ignored.
        if (ACTION_MANAGE_ORG.equals(params.get("actiontype"))) {
            // Each id is read as a Number rather than cast to Long, so any numeric type in the
            // params works. For action 0, ruleids must not be null.
            List<Long> rangeIds = ((List<?>) params.get("ruleids")).stream().map(id -> ((Number) id).longValue())
                .collect(Collectors.toList());
            ServiceFactory.getService(ManageOrgApplicationService.class).updateManageOrgForCadreRanges(rangeIds);
        }
    }
}
