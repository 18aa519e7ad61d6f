package ca.norvatro.gsfmobile.dayActivityChart

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import ca.norvatro.gsflibrary.ShakeDatabaseLite
import ca.norvatro.gsfmobile.databinding.LayoutDayActivityBinding
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.floor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The day activity card (layout_day_activity): the day's chart drawn by DayActivityChartView, with
 * the date, weekday, machine name and start and end labels, filled from one .gsflogdb file.
 */
class DayActivityChartLayoutView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val _binding = LayoutDayActivityBinding.inflate(LayoutInflater.from(context), this)

    private val _dayActivityChartView: DayActivityChartView = _binding.dayActivityChartView

    internal val _lblStart: TextView = _binding.lblStart
    internal val _lblEnd: TextView = _binding.lblEnd

    private var _filePath: String? = null

    private var _autoRefresh = false

    private var _autoRefreshJob: Job? = null

    /**
     * Sets the file shown by the card and loads it.
     */
    suspend fun setFilePath(filePath: String) {
        _filePath = filePath
        refresh()
    }

    /**
     * While on and the view is attached, the file is read again every minute.
     */
    fun setAutoRefresh(autoRefresh: Boolean) {
        _autoRefresh = autoRefresh
        if (autoRefresh) {
            if (isAttachedToWindow) startAutoRefresh()
        } else {
            stopAutoRefresh()
        }
    }

    fun setOnCardClickListener(listener: () -> Unit) {
        _binding.card.setOnClickListener { listener() }
    }

    /**
     * Reads the file again and redraws the chart and the labels. Does nothing while no file is set.
     */
    suspend fun refresh() {
        val filePath = _filePath ?: return

        val statistics = withContext(Dispatchers.IO) {
            DayActivityStatistics.computeStatistics(context, filePath)
        }
        val (fileInfo, machine) = withContext(Dispatchers.IO) {
            val database = ShakeDatabaseLite.getInstance(context, filePath)
            database.getInfoFromTracklogFile(filePath) to database.getMachine()
        }

        if (fileInfo != null) {
            val date = LocalDate.of(fileInfo.Year, fileInfo.Month, fileInfo.Day)
            _binding.lblDate.text = date.toString()
            _binding.lblDay.text = date.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.getDefault())
        }
        _binding.lblMachineName.text = machine?.name ?: fileInfo?.MachineName ?: ""

        // 0 h is midnight at the top of the chart and 24 h a full turn; the shake fraction sets
        // how strong each mark is drawn.
        _dayActivityChartView.setMarks(statistics.entries.map { entry ->
            DayActivityChartMark(
                (entry.DecimalHour / 24.0 * 360.0).toFloat(),
                entry.ShakePercent.coerceIn(0f, 1f)
            )
        })

        RefreshStatisticsLabels(this, statistics).update()
    }

    /**
     * Converts a decimal hour to "h:mm", truncating the minutes: 7.25 gives "7:15".
     */
    fun decimalHourToLabel(decimalHour: Double): String {
        var hours = floor(decimalHour).toInt()
        var minutes = (60 * (decimalHour % 1)).toInt()
        if (minutes == 60) {
            minutes = 0
            hours = (hours + 1) % 24
        }
        return "$hours:" + minutes.toString().padStart(2, '0')
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (_autoRefresh) startAutoRefresh()
    }

    override fun onDetachedFromWindow() {
        stopAutoRefresh()
        super.onDetachedFromWindow()
    }

    private fun startAutoRefresh() {
        if (_autoRefreshJob?.isActive == true) return
        _autoRefreshJob = CoroutineScope(Dispatchers.Main).launch {
            while (isActive) {
                delay(AUTO_REFRESH_DELAY_MS)
                try {
                    refresh()
                } catch (ex: Exception) {
                    Log.e("GSF", "Can't refresh the day activity of $_filePath.", ex)
                }
            }
        }
    }

    private fun stopAutoRefresh() {
        _autoRefreshJob?.cancel()
        _autoRefreshJob = null
    }

    companion object {
        private const val AUTO_REFRESH_DELAY_MS = 60000L

        /**
         * Shake levels of the aggregates in the old .gsflog text lines. Only -1, the level that
         * DayActivityStatistics skips when counted, is held by the code.
         */
        val SHAKE_THRESHOLDS: List<Int> = listOf(-1)
    }
}
