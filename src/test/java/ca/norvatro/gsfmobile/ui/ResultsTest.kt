/*
 * Drives the results screens as a user does, under Robolectric. Each test writes SQLite shake logs
 * into StorageManager.exportPath with writeShakeLog. It opens the week table from the Lite home
 * (openWeekFromLite) or from the full app's results tab (openResultsTab), waits in settle until
 * the background loading shows, and reads the table through weekRows, keyed by the localized day
 * name. Clicking a day only records an intent, so the tests build the ShowResult day screen from
 * it themselves; the map, comment and chart-image tests share that path through
 * openMondayFromResultsTab.
 */
package ca.norvatro.gsfmobile.ui

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import ca.norvatro.gsfmobile.AppLauncher
import ca.norvatro.gsfmobile.LiteActivity
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmobile.dayActivityChart.DayActivityCommentDialogFragment
import ca.norvatro.gsfmobile.settings.AppSettings
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ResultsTest {
    // Robolectric's spinner otherwise calls the selection listener inside setSelection as well as on
    // layout, one event more than the framework gives, which the screen's spinner pairing counts on.
    @Before
    fun frameworkSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
    }

    /** A .gsflogdb as the logging devices write it: the Shakes columns ShakeDatabaseLite reads. */
    private fun writeShakeLog(day: LocalDate, vararg utcTimes: String): File {
        // The name is the day's date, zero padded as year_month_day, then the machine name: month
        // 3, day 5 gives ..._03_05_Press_7.gsflogdb.
        val file = File(StorageManager.exportPath, "%04d_%02d_%02d_Press_7.gsflogdb".format(day.year, day.monthValue, day.dayOfMonth))
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE Shakes (MachineID TEXT NOT NULL, MachineName TEXT NOT NULL, TimeStamp DATETIME NOT NULL, " +
                "Longitude REAL, Latitude REAL, ShakePercent INTEGER, WorkType TEXT, WorkDescription TEXT, Operator TEXT, Battery TEXT)")
            db.execSQL("CREATE TABLE Comment (MachineID TEXT NOT NULL, MachineName TEXT NOT NULL, Date DATETIME NOT NULL, Comment TEXT)")
            // Each time becomes one Shakes row stamped "$day $time", the ISO date, a space and the
            // time. Index i moves each point 0.001 degree east and north, so three times give
            // (-71.2, 46.8), (-71.199, 46.801) and (-71.198, 46.802). Every row has WorkType
            // Cutting, which the day screen test looks for.
            for ((i, time) in utcTimes.withIndex()) {
                db.execSQL("INSERT INTO Shakes (MachineID, MachineName, TimeStamp, Longitude, Latitude, ShakePercent, WorkType, Battery) VALUES (?,?,?,?,?,?,?,?)",
                    arrayOf("M7", "Press_7", "$day $time", -71.2 + i * 0.001, 46.8 + i * 0.001, 60, "Cutting", "Battery Level: 0.9, Plugged: UNPLUGGED"))
            }
        }
        return file
    }

    /**
     * Child 0 of the table is skipped, so only the rows after it count. Each row maps its first
     * cell's text, the day label, to its second cell, the total; with a full week this gives seven
     * entries.
     */
    private fun weekRows(activity: Activity): Map<String, TextView> =
        activity.findViewById<TableLayout>(R.id.table_week_data).let { table ->
            (1 until table.childCount).associate { i ->
                val row = table.getChildAt(i) as TableRow
                (row.getChildAt(0) as TextView).text.toString() to row.getChildAt(1) as TextView
            }
        }

    /**
     * Builds the row label: the full weekday name in the default locale with only its first letter
     * raised, so "monday" becomes "Monday".
     */
    private fun dayName(day: LocalDate) =
        day.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.getDefault()).replaceFirstChar { it.uppercase(Locale.ROOT) }

    /**
     * AppLauncher.start must land on LiteActivity. Robolectric only records the button's intent,
     * so the week screen is built and set up from it here, then settle waits for the caller's
     * condition.
     */
    private fun openWeekFromLite(until: (Activity) -> Boolean = { true }): Activity {
        val lite = AppLauncher.start()
        assertEquals(LiteActivity::class.java, lite.javaClass)
        lite.findViewById<android.view.View>(R.id.btn_week_stats).performClick()
        val intent = shadowOf(lite).nextStartedActivity
        val week = Robolectric.buildActivity(LiteWeekResultActivity::class.java, intent).setup().get()
        settle { until(week) }
        return week
    }

    /** Lets the screens' IO coroutines finish and their results reach the main thread. */
    private fun settle(until: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 10_000
        var rounds = 0
        // Because rounds++ < 20 short-circuits, until() is not asked for the first 20 rounds.
        // After that the loop stops as soon as until() is true. The 10 s wall-clock deadline ends
        // it either way without failing, leaving the asserts that follow to report a screen that
        // never loaded.
        while ((rounds++ < 20 || !until()) && System.currentTimeMillis() < end) {
            // Runs the main-looper tasks due in the next 20 ms, then sleeps 20 ms of real time so
            // IO threads can post results for the next round.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    @Test
    fun weekListsDaysWithTotalsAndDayOpensWithStatistics() {
        AppLauncher.grantPermissions()
        // with(MONDAY) moves to the Monday of the current Monday-to-Sunday week, so both logs fall
        // in the shown week whatever today is.
        val monday = LocalDate.now().with(DayOfWeek.MONDAY)
        val tuesday = monday.plusDays(1)
        // The expected totals match the span from first to last shake: 10:00 to 12:30 is 2:30, and
        // 10:00 to 10:45 is 0:45.
        val mondayLog = writeShakeLog(monday, "10:00:00", "11:00:00", "12:30:00")
        writeShakeLog(tuesday, "10:00:00", "10:45:00")

        val week = openWeekFromLite { weekRows(it).values.count { row -> row.text != "0" } == 2 }
        val rows = weekRows(week)
        assertEquals("2:30", rows.getValue(dayName(monday)).text.toString())
        assertEquals("0:45", rows.getValue(dayName(tuesday)).text.toString())
        // A day without a log shows a bare "0", not "0:00".
        assertEquals("0", rows.getValue(dayName(monday.plusDays(2))).text.toString())

        // opening the day shows its statistics
        week.findViewById<TableLayout>(R.id.table_week_data).let { table ->
            ((table.getChildAt(1) as TableRow).getChildAt(0) as TextView).performClick()
        }
        // The first data row, child 1, is Monday's, and its click must carry the Monday log's path
        // as the "path" extra.
        val intent = shadowOf(week).nextStartedActivity
        assertEquals(mondayLog.path, intent.getStringExtra("path"))
        val day = Robolectric.buildActivity(ShowResult::class.java, intent).setup().get()
        settle { day.findViewById<TextView>(R.id.total_time).text.isNotEmpty() }
        assertEquals("2:30", day.findViewById<TextView>(R.id.total_time).text.toString())
        val texts = AppLauncher.visibleTexts(day)
        assertTrue(texts.toString(), texts.any { it.startsWith("Cutting") })
    }

    @Test
    fun emptyFolderShowsTheEmptyWeek() {
        AppLauncher.grantPermissions()
        File(StorageManager.exportPath).listFiles()?.forEach { it.delete() }
        val week = openWeekFromLite()
        val rows = weekRows(week)
        assertEquals(7, rows.size)
        assertTrue(rows.values.all { it.text.toString() == "0" })
    }

    /** The full app (licence check passed over): MainActivity, then the results tab tapped as a user does. */
    private fun openResultsTab(until: (Activity) -> Boolean = { true }): MainActivityResults {
        AppSettings.instance.myLicense = false
        val main = AppLauncher.startMain()
        main.findViewById<BottomNavigationView>(R.id.nav_view).findViewById<android.view.View>(R.id.navigation_result).performClick()
        settle { until(main) }
        // The shown destination is the NavHostFragment's primaryNavigationFragment; it may be
        // null, hence the nullable field.
        val host = (main as FragmentActivity).supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment_activity_main) as NavHostFragment
        return MainActivityResults(main, host.childFragmentManager.primaryNavigationFragment)
    }

    private class MainActivityResults(val activity: Activity, val fragment: androidx.fragment.app.Fragment?)

    /** Monday's log (three points on a diagonal), opened from the results tab: its day screen. */
    private fun openMondayFromResultsTab(): ShowResult {
        val monday = LocalDate.now().with(DayOfWeek.MONDAY)
        writeShakeLog(monday, "10:00:00", "11:00:00", "12:30:00")
        /**
         * Waits for Monday's total, then clicks the first cell of that row, reached as the parent
         * of the total cell.
         */
        val tab = openResultsTab { weekRows(it)[dayName(monday)]?.text == "2:30" }
        weekRows(tab.activity).getValue(dayName(monday)).let { (it.parent as TableRow).getChildAt(0).performClick() }
        val day = Robolectric.buildActivity(ShowResult::class.java, shadowOf(tab.activity).nextStartedActivity).setup().get()
        settle { day.findViewById<TextView>(R.id.total_time).text.isNotEmpty() }
        return day
    }

    @Test
    fun resultsTabListsTheDaysOfTheShakeLogs() {
        AppLauncher.grantPermissions()
        val monday = LocalDate.now().with(DayOfWeek.MONDAY)
        writeShakeLog(monday, "10:00:00", "11:00:00", "12:30:00")
        writeShakeLog(monday.plusDays(1), "10:00:00", "10:45:00")

        val tab = openResultsTab { weekRows(it).values.count { row -> row.text != "0" } == 2 }
        assertTrue(tab.fragment is ResultFragment)
        val rows = weekRows(tab.activity)
        assertEquals("2:30", rows.getValue(dayName(monday)).text.toString())
        assertEquals("0:45", rows.getValue(dayName(monday.plusDays(1))).text.toString())
        assertEquals("0", rows.getValue(dayName(monday.plusDays(2))).text.toString())
    }

    @Test
    fun resultsTabOnAnEmptyFolderSaysSoAndShowsTheEmptyWeek() {
        AppLauncher.grantPermissions()
        File(StorageManager.exportPath).listFiles()?.forEach { it.delete() }
        val tab = openResultsTab()
        // With no logs, the tab shows the no_files_found text and still draws seven zero rows.
        assertTrue(AppLauncher.visibleTexts(tab.activity).contains(tab.activity.getString(R.string.no_files_found)))
        val rows = weekRows(tab.activity)
        assertEquals(7, rows.size)
        assertTrue(rows.values.all { it.text.toString() == "0" })
    }

    @Test
    fun dayMapCentresOnTheTracklogAndZoomsToIt() {
        val day = openMondayFromResultsTab()
        val map = day.findViewById<GsfMapView>(R.id.map_track_view)
        settle { map.width > 0 }
        // the points run from (-71.2, 46.8) to (-71.198, 46.802): the map centres on them and shows them all
        assertEquals(46.801, map.center.latitude, 1e-5)
        // The expected centre is the midpoint of the ends: (46.8 + 46.802) / 2 = 46.801 and (-71.2
        // + -71.198) / 2 = -71.199, within 1e-5 degree.
        assertEquals(-71.199, map.center.longitude, 1e-5)
        val shown = map.findViewById<org.mapsforge.map.android.view.MapView>(ca.norvatro.gsfmap.R.id.map_view_inner).boundingBox
        assertTrue(shown.toString(), shown.contains(46.8, -71.2) && shown.contains(46.802, -71.198))
    }

    @Test
    fun aCommentSavedOnADayReadsBack() {
        val day = openMondayFromResultsTab()
        // Each call clicks the comment button and takes the dialog of the last
        // DayActivityCommentDialogFragment, the newest one; !! fails the test if it has no dialog.
        fun openComment(): android.app.Dialog {
            day.findViewById<android.view.View>(R.id.btn_day_comment).performClick()
            settle()
            return day.supportFragmentManager.fragments.filterIsInstance<DayActivityCommentDialogFragment>().last().dialog!!
        }
        openComment().let { dialog ->
            dialog.findViewById<TextView>(R.id.txt_comment).text = "Blade changed at noon"
            dialog.findViewById<android.view.View>(R.id.btn_ok).performClick()
        }
        settle()
        // Reopening builds a fresh dialog, so the text it shows was read back from what OK saved.
        assertEquals("Blade changed at noon", openComment().findViewById<TextView>(R.id.txt_comment).text.toString())
    }

    @Test
    fun theChartIsSavedAsAnImage() {
        val day = openMondayFromResultsTab()
        val monday = LocalDate.now().with(DayOfWeek.MONDAY)
        // Unlike the log name, this name is not zero padded: month 3, day 5 gives _3_5_.
        val image = File(StorageManager.imagePath, "${monday.year}_${monday.monthValue}_${monday.dayOfMonth}_Press.jpg")
        // Deleting first keeps an image from an earlier run from passing the length check.
        image.delete()
        day.findViewById<android.view.View>(R.id.btn_save).performClick()
        settle()
        assertTrue(image.path, image.length() > 0)
        assertTrue(AppLauncher.visibleTexts(day).toString(), AppLauncher.visibleTexts(day).contains(day.getString(R.string.image_saved)))
        // the image holds the whole chart, not a strip of its label
        val chart = day.findViewById<android.view.View>(R.id.view_pager).findViewById<android.view.View>(R.id.day_activity_chart_view)
        val saved = javax.imageio.ImageIO.read(image)
        // chart.bottom is the chart's lower edge within its parent, so an image at least that tall
        // reaches below the whole chart, not only a strip at its top.
        assertTrue("${saved.height} < ${chart.bottom}", chart.height > 0 && saved.height >= chart.bottom)
    }
}
