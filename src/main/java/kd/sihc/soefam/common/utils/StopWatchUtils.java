package kd.sihc.soefam.common.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Times a piece of work and logs how long each step took.
 */
public class StopWatchUtils {

    private static final Log LOG = LogFactory.getLog(StopWatchUtils.class);

    public static StopWatch startWatchTime() {
        return StopWatch.createStarted();
    }

    /**
     * Logs the time since the watch started or since the previous step, then times the next step.
     */
    public static void stopWatchTime(StopWatch stopWatch, Class<?> type, String method, String step) {
        // The watch must be running. Stopping a stopped StopWatch throws IllegalStateException.
        stopWatch.stop();
        LOG.info("{}.{} {} cost {} ms", type.getSimpleName(), method, step, stopWatch.getTime());
        // Reset, then start, so each logged time covers one step, not the total since creation.
        stopWatch.reset();
        stopWatch.start();
    }
}
