// Stand-in for the host platform's job client: a dispatched job is queued in the store (sch_job); no scheduler runs it here.
package kd.bos.schedule.server;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.schedule.api.JobInfo;

public class JobClient {

    public static final String JOB = "sch_job";

    /** Queues the job and returns its id. */
    public static String dispatch(JobInfo jobInfo) {
        DynamicObject job = Store.newObject(JOB);
        job.set("name", jobInfo.getName());
        job.set("taskclassname", jobInfo.getTaskClassname());
        job.set("params", JSON.toJSONString(jobInfo.getParams()));
        job.set("status", "queued");
        return String.valueOf(Store.save(job));
    }
}
