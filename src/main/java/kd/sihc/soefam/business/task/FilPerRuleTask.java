package kd.sihc.soefam.business.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.server.JobClient;

/**
 * The filing rule task: re-runs the filing rules for employees in the background.
 */
public class FilPerRuleTask {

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
        params.put("source", view.getEntityId());
        JobInfo jobInfo = new JobInfo();
        jobInfo.setName("soefam_filperruletask");
        jobInfo.setTaskClassname(FilPerRuleTask.class.getName());
        jobInfo.setParams(params);
        return JobClient.dispatch(jobInfo);
    }
}
