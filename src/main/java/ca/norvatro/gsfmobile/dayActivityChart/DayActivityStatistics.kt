/*
 * Reads one day's activity entries from a tracklog file and summarises them. computeStatistics is
 * the only entry point: it loads entries by file extension, takes the earliest and latest decimal
 * hour as start and end, and sums time per work type. A file with no entries gives null start and
 * end, a total of 0.0 and an empty work-event map. The companion's lookup maps are filled once,
 * when the companion is first used.
 */
package ca.norvatro.gsfmobile.dayActivityChart

import android.content.Context
import ca.norvatro.gsflibrary.ShakeDatabaseLite
import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * Times are decimal hours of the local day. workEvents maps each work type to hours, and a null
 * work type is stored under an empty-string key.
 */
class DayActivityStatistics(
    val startTimeAsDecimalHour: Double?,
    val endTimeAsDecimalHour: Double?,
    val totalTimeAsDecimalHour: Double?,
    val workEvents: Map<String, Double>,
    val entries: List<ShakeDatabaseLite.Entry>
) {
    companion object {
        private val _dateTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("UTC"))
        private val _zoneId = ZoneId.systemDefault()

        /**
         * Maps the string form of each chart threshold to its float value, so a text token can be
         * turned into a threshold with one lookup.
         */
        private val _shakeThresholdsMap: HashMap<String, Float> = hashMapOf()
        /**
         * Accepts only count strings from -1 to 1000; any other token finds no entry, and its item
         * is dropped.
         */
        private val shakeCountsMap: HashMap<String, Int> = hashMapOf()

        init {
            DayActivityChartLayoutView.SHAKE_THRESHOLDS.forEach { level -> _shakeThresholdsMap[level.toString()] = level.toFloat() }
            for(i in -1..1000) shakeCountsMap[i.toString()] = i
        }

        fun computeStatistics(context: Context, filePath: String): DayActivityStatistics {
            val entries = this.calculateEntries(context, filePath)
            val startTime = calculateStartTime(entries)
            val endTime = calculateEndTime(entries)
            val workEvents = if (startTime != null && endTime != null) calculateWorkEvents(entries, startTime, endTime) else mapOf()
            // Total is max minus min. For example, entries at 8.25 and 16.75 give 8.5 hours, not
            // counting gaps.
            val totalTime = if (startTime != null && endTime != null) endTime - startTime else 0.0

            return DayActivityStatistics(
                startTime, endTime, totalTime, workEvents, entries
            )
        }

        private fun calculateEntries(context: Context, filePath: String): List<ShakeDatabaseLite.Entry> {
            val file = File(filePath)
            return when {
                // Old-format logs yield no entries, so all statistics come out empty. Any
                // extension other than these two throws.
                file.extension.equals("gsflog", true) -> emptyList()
                file.extension.equals("gsflogdb", true) -> ShakeDatabaseLite.getEntries(context, file.absolutePath.toString())
                else -> throw UnsupportedOperationException()
            }
        }

        private fun calculateEntry(line: String): ShakeDatabaseLite.Entry? {
            val values = line.split(*charArrayOf())
            // Lines with fewer than five fields, or whose timestamp is not exactly 19 characters
            // long like the pattern, are skipped as null.
            if (values.count() < 5) return null
            val recordedTime = values[1]
            if (recordedTime.length != 19) return null
            // The agreement field is read only when the line has at least 14 fields.
            val developmentAgreement = if (values.count() < 14) null else values[12]
            val shakePercent = getShakePercent(values)

            // The stamp is parsed as UTC and then shifted to the device zone. For example,
            // 13:30:36 local time gives 13 + 0.5 + 0.01 = 13.51.
            val dt = ZonedDateTime.parse(recordedTime, _dateTimeFormatter).withZoneSameInstant(_zoneId)
            val decimalHour = dt.hour + (dt.minute / 60.0) + (dt.second / 3600.0)

            return ShakeDatabaseLite.Entry(decimalHour, shakePercent, developmentAgreement, false)
        }

        /**
         * Computes a count-weighted mean of thresholds over comma-separated items, keyed by the
         * first and last token of each item. An item with threshold -1 and a count of 1 or more
         * adds to the divisor only. For example, items 0.5×2 and -1×2 give 1.0 / 4 = 0.25. The
         * result is 0 when no item matches.
         */
        private fun getShakePercent(values: List<String>): Float {
            val shakeValues = values[4]
            val shakeAgg = shakeValues.splitToSequence(',')

            var avg = 0.0f
            var count = 0
            for (shake in shakeAgg) {
                val entries = shake.split(*charArrayOf())
                val thresholdAvg = _shakeThresholdsMap[entries.first()]
                val count2 = shakeCountsMap[entries.last()]
                if (thresholdAvg != null && count2 != null) {
                    count += count2
                    if (thresholdAvg == -1f && count2 >= 1) continue
                    avg += thresholdAvg * count2
                }
            }

            return if (count > 0) avg / count else 0.0f
        }

        private fun calculateStartTime(entries: List<ShakeDatabaseLite.Entry>): Double? {
            if (entries.isEmpty()) return null
            var startTime = entries.first().DecimalHour
            for (entry in entries) startTime = minOf(startTime, entry.DecimalHour)
            return startTime
        }

        private fun calculateEndTime(entries: List<ShakeDatabaseLite.Entry>): Double? {
            if (entries.isEmpty()) return null
            var endTime = entries.first().DecimalHour
            for (entry in entries) endTime = maxOf(endTime, entry.DecimalHour)
            return endTime
        }

        private fun calculateWorkEvents(entries: List<ShakeDatabaseLite.Entry>, startTime: Double, endTime: Double): HashMap<String, Double> {
            val map = hashMapOf<String, Double>()
            // Each entry counts as 0.2 minutes, which is 12 seconds expressed in hours.
            val eventTotal = 0.2 / 60.0
            for (entry in entries.filter { e -> e.DecimalHour in startTime..endTime }) {
                val workType = entry.WorkType ?: ""
                if (!map.containsKey(workType)) map[workType] = 0.0
                map[workType] = map.getValue(workType) + eventTotal
            }
            return map
        }

    }
}
