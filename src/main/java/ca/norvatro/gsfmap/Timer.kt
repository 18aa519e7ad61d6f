package ca.norvatro.gsfmap

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Registers and executes repeating actions.
 */
class Timer {
    /**
     * One thread, so actions never overlap; a long action delays every other scheduled action.
     */
    private val _scheduledExecutorService = Executors.newScheduledThreadPool(1);

    /**
     * Schedules an action to repeat at a fixed interval after an initial time delay.
     *
     * @param initialDelay The time to delay first execution.
     * @param delay The delay between the termination of one execution and the commencement of the next.
     * @param unit The time unit of the [initialDelay] and [delay] parameters.
     * @param action The action to execute.
     */
    fun repeat(initialDelay: Number, delay: Number, unit: TimeUnit, action: () -> Unit) {
        // The delay is measured from the end of one run. If action throws, all later repetitions
        // are suppressed.
        _scheduledExecutorService.scheduleWithFixedDelay({
            if (_scheduledExecutorService.isShutdown) {
                return@scheduleWithFixedDelay;
            }

            action();
        }, initialDelay.toLong(), delay.toLong(), unit);
    }

    /**
     * Schedules an action to execute after a fixed delay.
     *
     * @param delay The time to delay execution.
     * @param unit The time unit of the [delay] parameter.
     * @param action The action to execute.
     */
    fun delay(delay: Number, unit: TimeUnit, action: () -> Unit) {
        _scheduledExecutorService.schedule({
            // Skips runs that were already queued when cancel was called.
            if (_scheduledExecutorService.isShutdown) {
                return@schedule;
            }

            action();
        }, delay.toLong(), unit);
    }

    /**
     * Cancels the scheduled actions.
     */
    fun cancel() {
        // Final; afterwards repeat and delay throw RejectedExecutionException.
        _scheduledExecutorService.shutdown();
    }
}
