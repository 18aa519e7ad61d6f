/*
 * Fills the start and end time labels of a DayActivityChartLayoutView from a DayActivityStatistics
 * value. Decimal hours are converted through the view's decimalHourToLabel, and a question mark is
 * shown when a time is missing.
 */
package ca.norvatro.gsfmobile.dayActivityChart

import ca.norvatro.gsfmobile.R

internal class RefreshStatisticsLabels(
    private val view: DayActivityChartLayoutView,
    private val statistics: DayActivityStatistics
) {
    fun update() {
        val startLabelTemplate = view.context.getString(R.string.start_time_chart)
        val endLabelTemplate = view.context.getString(R.string.end_time_chart)
        val totalLabelTemplate = view.context.getString(R.string.estimated_total)
        val commentLabelTemplate = view.context.getString(R.string.comment_label)

        // First we handle if we have a start or end time; then we fill the template.

        val startValue = statistics.startTimeAsDecimalHour?.let {
            view.decimalHourToLabel(it)
        } ?: "?"

        // The resource string serves as a format pattern, with the start text as its only
        // argument.
        view._lblStart.text = startLabelTemplate.format(startValue)

        val endValue = statistics.endTimeAsDecimalHour?.let {
            view.decimalHourToLabel(it)
        } ?: "?"

        view._lblEnd.text = endLabelTemplate.format(endValue)

        val totalValue = statistics.totalTimeAsDecimalHour?.let {
            val totalText = view.decimalHourToLabel(it)
            totalText
        }
    }
}
