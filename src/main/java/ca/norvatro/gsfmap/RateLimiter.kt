package ca.norvatro.gsfmap

import java.util.Calendar

/**
 * All methods share one last-execution time. A daily check and an hourly check on the same
 * instance therefore reset each other's window.
 */
class RateLimiter {
    private var _lastExecutionTime: Calendar? = null

    /**
     * Executes the given function once per day.
     *
     * This function checks if the function has already been executed in the current day.
     * If it hasn't, the function is executed and the timestamp is updated.
     * If it has been executed today, the function is not executed.
     *
     * @param function The function to execute.
     */
    fun executeOncePerDay(function: () -> Unit) {
        if (checkExecuteOncePerDay())
            function()
    }

    /**
     * The slot is taken before function suspends. A call that is cancelled or throws still counts
     * as executed.
     */
    suspend fun executeOncePerDayAsync(function: suspend () -> Unit) {
        if (checkExecuteOncePerDay())
            function()
    }

    /**
     * Checks if the function should be executed once per day.
     *
     * @return True if the function should be executed, false otherwise.
     */
    private fun checkExecuteOncePerDay(): Boolean {
        val currentCalendar = Calendar.getInstance()
        val day = currentCalendar.get(Calendar.YEAR) * 1000 + currentCalendar.get(Calendar.DAY_OF_YEAR)

        val lastExecutionDay = _lastExecutionTime?.let { it.get(Calendar.YEAR) * 1000 + it.get(Calendar.DAY_OF_YEAR) }

        // The timestamp is stored before the function runs, so a function that throws still uses
        // up the day.
        return if (lastExecutionDay == null || day != lastExecutionDay) {
            _lastExecutionTime = currentCalendar
            true
        } else false
    }

    /**
     * Executes the given function once every specified number of hours.
     *
     * If the specified number of hours is 24 or more, the function will be executed once per day.
     * Otherwise, it will be executed once every specified number of hours.
     *
     * @param hours The number of hours between each execution of the function.
     * @param function The function to execute.
     */
    fun executeOncePerHours(hours: Int, function: () -> Unit) {
        // With hours of 24 or more, the calendar-day check applies. For example, 48 allows a run
        // after any day change, not only after 48 hours.
        val canExecute =
            if (hours >= 24)
                this.checkExecuteOncePerDay()
            else
                this.checkExecuteOncePerHours(hours)

        if (canExecute)
            function()
    }

    suspend fun executeOncePerHoursAsync(hours: Int, function: suspend () -> Unit) {
        if (this.checkExecuteOncePerHours(hours))
            function()
    }

    /**
     * Checks if the function should be executed based on the rate limiting.
     *
     * @param minHours The minimum number of hours after the last execution.
     * @return A Boolean value indicating whether the function should be executed.
     */
    private fun checkExecuteOncePerHours(minHours: Int): Boolean {
        val lastCalendar = _lastExecutionTime
        val calendar = Calendar.getInstance()

        return if (
            lastCalendar == null ||
            (((calendar.toInstant().toEpochMilli() - lastCalendar.toInstant().toEpochMilli()) / 1000) / 60 / 60) >= minHours
        ) {
            _lastExecutionTime = calendar
            true
        } else false
    }
}
