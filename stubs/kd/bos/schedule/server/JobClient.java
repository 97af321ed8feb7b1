// Stand-in for the host platform's job client: a dispatched job is queued in the store (sch_job) and its task class run, as the scheduler would.
package kd.bos.schedule.server;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobClient {

    public static final String JOB = "sch_job";

    /** Queues the job, runs its task class with the stored parameters, and returns its id. */
    public static String dispatch(JobInfo jobInfo) {
        DynamicObject job = Store.newObject(JOB);
        job.set("name", jobInfo.getName());
        job.set("taskclassname", jobInfo.getTaskClassname());
        job.set("params", JSON.toJSONString(jobInfo.getParams()));
        job.set("status", "queued");
        String jobId = String.valueOf(Store.save(job));
        // The task runs here, before dispatch returns; the platform's scheduler runs it later.
        AbstractTask task = Host.newPlugin(jobInfo.getTaskClassname());
        task.execute(RequestContext.get(), JSON.parseObject(job.getString("params")));
        job.set("status", "completed");
        Store.save(job);
        return jobId;
    }
}
