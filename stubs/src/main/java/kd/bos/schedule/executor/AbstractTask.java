// Stand-in for the host platform's base class of scheduled jobs (not the real platform).
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    /** Runs the job in the given request context with the schedule's parameters. */
    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
