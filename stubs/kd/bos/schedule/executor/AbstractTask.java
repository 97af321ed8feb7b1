// Stand-in for the host platform's AbstractTask: the class of a scheduled job's task, which the scheduler runs.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {

    /** Runs the task with the context of the user who dispatched it and the job's parameters. */
    public abstract void execute(RequestContext requestContext, Map<String, Object> map);
}
