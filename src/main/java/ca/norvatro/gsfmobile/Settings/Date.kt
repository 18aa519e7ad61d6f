/*
 * Formats calendar moments as display strings: a date or date-time in the device's time zone, or a
 * date-time in UTC, either plain or ISO-style.
 */
package ca.norvatro.gsfmobile.settings

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.GregorianCalendar

class Date {

    companion object {
        /**
         * The 'Z' is a quoted literal, which is correct because the ISO formatter below is fixed
         * to UTC.
         */
        const val DATE_TIME_ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'"
        private const val DATE_PATTERN = "yyyy-MM-dd"
        private const val DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss"
        fun getDateDisplayLabel(calendar: Calendar): String {
            val dtf =
                DateTimeFormatter.ofPattern(DATE_PATTERN).withZone(ZoneId.systemDefault())
            // The zone decides the day: a moment at 01:30 UTC shown in a zone five hours behind
            // UTC gives the previous day.
            return dtf.format(calendar.toInstant())
        }
        fun getDateTimeDisplayLabel(gregorianCalendar: GregorianCalendar): String {
            val dtf =
                DateTimeFormatter.ofPattern(DATE_TIME_PATTERN).withZone(ZoneId.systemDefault())
            return dtf.format(gregorianCalendar.toInstant())
        }
        fun getDateTimeDisplayLabelUTC(gregorianCalendar: GregorianCalendar): String {
            val dtf = DateTimeFormatter.ofPattern(DATE_TIME_PATTERN).withZone(ZoneId.of("UTC"))
            return dtf.format(gregorianCalendar.toInstant())
        }
        fun getDateTimeDisplayLabelISO(gregorianCalendar: GregorianCalendar): String {
            val dtf =
                DateTimeFormatter.ofPattern(DATE_TIME_ISO_PATTERN).withZone(ZoneId.of("UTC"))
            return dtf.format(gregorianCalendar.toInstant())
        }
    }
}
