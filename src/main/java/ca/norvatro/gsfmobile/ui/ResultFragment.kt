/*
 * Builds a weekly summary of per-day activity hours from the ".gsflogdb" files in the export
 * folder, one row per weekday. On every resume, buildWeeksAndMachines reads the files and links
 * each to one of eight recent weeks and to a machine parsed from its name. The week and machine
 * spinners then limit each other, greying out choices that have no files for the other selection.
 * Each selection change starts a coroutine that looks up the file for each day, computes its total
 * hours off the main thread, and writes the result into table rows built once in onCreateView.
 */
package ca.norvatro.gsfmobile.ui

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.dayActivityChart.DayActivityStatistics
import ca.norvatro.gsfmobile.log.ExceptionManager
import ca.norvatro.gsfmobile.log.MessageDialog
import ca.norvatro.gsfmobile.settings.AppSettings
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.file.Paths
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.EnumMap
import java.util.Locale
import kotlin.math.floor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ResultFragment : Fragment() {

    private lateinit var _spinnerWeek: Spinner
    private lateinit var _spinnerMachine: Spinner
    /**
     * _machines and _weeks are assigned only by buildWeeksAndMachines, which onResume runs before
     * either spinner adapter reads them.
     */
    private lateinit var _machines: List<Machine>
    private lateinit var _weeks: List<Week>
    private var _selectedMachine: Machine? = null
    private var _selectedWeek: Week? = null
    /**
     * When set, the next spinner callback only records its position and skips the reload. After a
     * user pick on one spinner, the other spinner is refreshed in code, so without this flag that
     * refresh would reload the table again and refresh the first spinner back.
     */
    private var _ignoreNextSpinnerSelectionEvent = false
    private lateinit var _tableWeekData: TableLayout
    private lateinit var _circularProgress: View
    /**
     * Holds the running table load so that a newer selection can cancel it before starting its
     * own.
     */
    private var _populateJob: Job? = null

    /**
     * Rotates MONDAY..SUNDAY by the configured first day, for example 6 gives SUNDAY followed by
     * MONDAY..SATURDAY. Being lazy, it is read once per fragment instance, at the first
     * initializeTable call, so a later settings change does not reorder the rows.
     */
    private val _weekDays: List<DayOfWeek> by lazy {
        val fd = AppSettings.instance.firstDayOfWeek.value
        val all = DayOfWeek.values().toList()
        all.drop(fd) + all.take(fd)
    }

    /**
     * Builds the static table before the listeners are attached. Data loading is left to onResume,
     * so it reruns every time the screen returns.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_result, container, false)

        (activity as? AppCompatActivity)?.supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = requireContext().getString(R.string.resume)
        }

        _circularProgress = root.findViewById(R.id.circular_progress)
        _spinnerMachine = root.findViewById(R.id.spinner_machine_summary)
        _spinnerWeek = root.findViewById(R.id.spinner_week_summary)
        _tableWeekData = root.findViewById(R.id.table_week_data)
        // Must run before any populate call, because it fills _dayRowViews, the only way the
        // loader reaches the hour cells.
        initializeTable()

        _spinnerMachine.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The selection is stored before the flag check, so a position set in code still
                // updates _selectedMachine even though no reload follows.
                _selectedMachine = _machines.getOrNull(position)
                if (_ignoreNextSpinnerSelectionEvent) {
                    _ignoreNextSpinnerSelectionEvent = false
                    return
                }

                populateTableFromSelection()
                _ignoreNextSpinnerSelectionEvent = true
                // This rebuilds the week adapter so that only weeks holding files for the newly
                // picked machine stay enabled.
                refreshWeeksSpinner()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) { }
        }

        _spinnerWeek.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // This mirrors the machine listener: it records the week, reloads the table, then
                // refreshes the machine spinner under the ignore flag.
                _selectedWeek = _weeks.getOrNull(position)
                if (_ignoreNextSpinnerSelectionEvent) {
                    _ignoreNextSpinnerSelectionEvent = false
                    return
                }

                populateTableFromSelection()
                _ignoreNextSpinnerSelectionEvent = true
                refreshMachinesSpinner()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) { }
        }

        return root
    }

    /**
     * Both selections are cleared first. The machine refresh therefore sees every machine as
     * disabled and leaves none selected, and the week refresh then picks the first week that has
     * any machine.
     */
    override fun onResume() {
        super.onResume()
        _selectedWeek = null
        _selectedMachine = null
        buildWeeksAndMachines()
        refreshMachinesSpinner()
        refreshWeeksSpinner()
        populateTableFromSelection()
    }

    /**
     * Maps each weekday to its label and hour cells. Entries are replaced each time
     * initializeTable runs.
     */
    private val _dayRowViews: EnumMap<DayOfWeek, Pair<TextView, TextView>> = EnumMap(DayOfWeek::class.java)

    /**
     * Creates a header row plus one row per day in _weekDays order. Every hour cell starts at "0"
     * until a load fills it.
     */
    private fun initializeTable() {
        _tableWeekData.removeAllViews()
        _dayRowViews.clear()

        val headerRow = TableRow(requireContext()).apply {
            layoutParams = TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT,
            )
        }
        val headerEmpty = TextView(headerRow.context).apply {
            background = AppCompatResources.getDrawable(
                requireContext(),
                R.drawable.white_board
            )
            // The fixed width of 200 pixels for column 0 matches the day-label cells below, so the
            // header lines up with them.
            layoutParams = TableRow.LayoutParams(200, TableRow.LayoutParams.MATCH_PARENT).apply {
                column = 0
            }
        }

        headerRow.addView(headerEmpty)
        val headerHour = TextView(headerRow.context).apply {
            text = getString(R.string.hour)
            textSize = 18f
            gravity = Gravity.CENTER
            setPadding(15, 15, 0, 15)
            background = AppCompatResources.getDrawable(
                requireContext(),
                R.drawable.white_board
            )
            layoutParams = TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT
            ).apply {
                setMargins(2, 1, 1, 1)
                column = 1
            }
        }
        headerRow.addView(headerHour)

        headerRow.background = AppCompatResources.getDrawable(
            requireContext(),
            R.drawable.background_table
        )
        _tableWeekData.addView(headerRow)

        for (day in _weekDays) {
            val row = TableRow(requireContext()).apply {
                layoutParams = TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT,
                )
            }

            val dayView = TextView(context).apply {
                // The name comes from the device locale and only its first character is
                // uppercased, so a lowercase name such as "lundi" becomes "Lundi".
                val label = day.getDisplayName(TextStyle.FULL, Locale.getDefault())
                    .replaceFirstChar { it.uppercase(Locale.ROOT) }
                text = label
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                textSize = 18f
                gravity = Gravity.CENTER_VERTICAL
                setPadding(15, 15, 0, 15)
                background = AppCompatResources.getDrawable(
                    requireContext(),
                    R.drawable.white_board
                )
                layoutParams = TableRow.LayoutParams(200, TableRow.LayoutParams.MATCH_PARENT).apply {
                    setMargins(2, 1, 1, 1)
                    setPadding(15, 15, 0, 15)
                    column = 0
                }
            }
            val hourView = TextView(context).apply {
                text = "0"
                textSize = 18f
                gravity = Gravity.CENTER
                background = AppCompatResources.getDrawable(
                    requireContext(),
                    R.drawable.white_board
                )
                layoutParams = TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT,
                ).apply {
                    setMargins(2, 1, 1, 1)
                    setPadding(15, 15, 0, 15)
                    column = 1
                }
            }

            row.addView(dayView)
            row.addView(hourView)
            row.background = AppCompatResources.getDrawable(
                requireContext(),
                R.drawable.background_table
            )
            _tableWeekData.addView(row)
            // Storing the pair here is what lets populateTableFromSelectionAsync find the cells
            // for a day without searching the table.
            _dayRowViews[day] = Pair(dayView, hourView)
        }
    }

    /**
     * One 7-day span in the week spinner. Its machines and files lists are filled by
     * buildWeeksAndMachines and link it to the Machine objects that had files within it.
     */
    class Week(
        val start: LocalDate,
        val end: LocalDate,
        val label: String,
    ) {
        val machines: MutableList<Machine> = mutableListOf()
        val files: MutableList<File> = mutableListOf()

        /**
         * Both ends are inclusive, so the start and end dates count as part of the week.
         */
        fun isDateInWeek(date: LocalDate): Boolean {
            if (date <= end && date >= start) return true
            return false
        }

        /**
         * Equality uses only start and end, ignoring label and contents. This is what lets
         * contains and indexOfFirst match weeks across rebuilds.
         */
        override fun equals(other: Any?): Boolean {
            return if (other is Week) {
                start == other.start && end == other.end
            } else {
                false
            }
        }

        override fun hashCode(): Int {
            return 31 * start.hashCode() + 17 * end.hashCode()
        }
    }

    /**
     * A machine is identified by its parsed name. Its weeks and files lists mirror the links held
     * in Week.
     */
    class Machine(
        val name: String,
    ) {
        val weeks: MutableList<Week> = mutableListOf()
        val files: MutableList<File> = mutableListOf()

        override fun equals(other: Any?): Boolean {
            return if (other is Machine) {
                name == other.name
            } else {
                false
            }
        }

        override fun hashCode(): Int {
            return name.hashCode()
        }
    }

    /**
     * Returns 8 consecutive 7-day weeks, newest first. (value + 6) % 7 maps Monday..Sunday to
     * 0..6, so subtracting it from today gives this week's Monday. startOfWeek then shifts that
     * day, stepping back a week if it would fall after today, and each later week steps back 7
     * more days. For example, with startOfWeek 0 on a
     * Wednesday, week 0 runs from two days ago to four days ahead.
     */
    private fun getRecentWeeks(startOfWeek: Int): List<Week> {
        val result: MutableList<Week> = mutableListOf()
        val today = LocalDate.now()

        val currentDayOfWeek = (today.dayOfWeek.value + 6) % 7
        val formatter = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.getDefault())

        for (i in 0 until 8) {
            val weekStart = today.minusDays(((currentDayOfWeek - startOfWeek + 7) % 7).toLong()).minusDays((i * 7).toLong())
            val weekEnd = weekStart.plusDays(6)
            val weekName = weekStart.format(formatter) + " - " + weekEnd.format(formatter)

            result.add(
                Week(
                    start = weekStart,
                    end = weekEnd,
                    label = weekName
                )
            )
        }

        return result
    }

    /**
     * Rebuilds both lists from scratch on each call, so objects from an earlier call are no longer
     * in either list.
     */
    private fun buildWeeksAndMachines() {
        val weeks: MutableList<Week> = getRecentWeeks(startOfWeek = AppSettings.instance.firstDayOfWeek.value).toMutableList()

        val rootPath: java.nio.file.Path = Paths.get(StorageManager.exportPath)
        val rootDir = rootPath.toAbsolutePath().toString()
        // If listFiles returns null, for example because the folder is missing, an empty array is
        // used instead.
        val files = (File(rootDir).listFiles() ?: emptyArray<File>())
            .filter { file -> file.name.endsWith(".gsflogdb", ignoreCase = true) }
        // The dialog is informational only: processing continues with no files, leaving every
        // machine list empty.
        if (files.isEmpty()) {
            MessageDialog.show(requireContext(), getString(R.string.no_files_found), "")
        }

        val machines: MutableMap<String, Machine> = mutableMapOf()

        // Parse all files and populate associations
        for (file in files) {
            val name = file.name

            if (!isFileNameValid(name)) continue

            val date = parseDateFromFileName(file.name) ?: continue
            // The eight weeks are consecutive and do not overlap, so at most one matches. Files
            // dated outside the window are skipped.
            val week = weeks.singleOrNull { it.isDateInWeek(date) } ?: continue

            val machineName = parseMachineNameFromFileName(file.name)
            // Files with the same parsed name share one Machine. The map keeps first-seen order,
            // which therefore follows the listFiles order.
            val machine = machines.getOrPut(machineName) { Machine(name = machineName) }

            // The contains checks keep each week-machine link unique even when a machine has
            // several files in one week.
            if (!week.machines.contains(machine)) {
                week.machines.add(machine)
            }
            if (!machine.weeks.contains(week)) {
                machine.weeks.add(week)
            }
            week.files.add(file)
            machine.files.add(file)
        }

        _weeks = weeks
        _machines = machines.values.toList()
    }

    /**
     * Disabled machines stay in the list so that positions still match _machines, but they are
     * dimmed and cannot be picked.
     */
    private fun refreshMachinesSpinner() {
        val names = _machines.map { it.name }
        val disabled = getDisabledMachines()

        val adapter = object : ArrayAdapter<String>(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            names
        ) {
            // The disabled list is captured when the adapter is built, so it reflects
            // _selectedWeek at refresh time only.
            override fun isEnabled(position: Int): Boolean {
                return !disabled.contains(_machines[position])
            }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent)
                view.isEnabled = isEnabled(position)
                view.alpha = if (isEnabled(position)) 1f else 0.5f
                return view
            }

            // Unlike the week adapter, this also dims the closed spinner view, so a disabled
            // current machine looks disabled.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                view.isEnabled = isEnabled(position)
                view.alpha = if (isEnabled(position)) 1f else 0.5f
                return view
            }
        }

        _spinnerMachine.adapter = adapter

        // Maintain selected machine if still valid
        val currentIndex = _machines.indexOfFirst { it == _selectedMachine }
        // Machine equality by name lets the previous selection survive a rebuild of the list.
        if (currentIndex >= 0) {
            _spinnerMachine.setSelection(currentIndex)
        } else {
            // If no machine is enabled, both the spinner position and _selectedMachine are left
            // unchanged.
            val firstEnabled = _machines.indexOfFirst { it !in disabled }
            if (firstEnabled >= 0) {
                _spinnerMachine.setSelection(firstEnabled)
                _selectedMachine = _machines[firstEnabled]
            }
        }
    }

    /**
     * Weeks with no files for the selected machine are dimmed in the dropdown and cannot be
     * chosen.
     */
    private fun refreshWeeksSpinner() {
        val labels = _weeks.map { it.label }
        val disabled = getDisabledWeeks()

        val adapter = object : ArrayAdapter<String>(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            labels
        ) {
            override fun isEnabled(position: Int): Boolean {
                return !disabled.contains(_weeks[position])
            }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent)
                view.isEnabled = isEnabled(position)
                view.alpha = if (isEnabled(position)) 1f else 0.5f
                return view
            }
        }

        _spinnerWeek.adapter = adapter

        // Maintain selected week if still valid
        val currentIndex = _weeks.indexOfFirst { it == _selectedWeek }
        if (currentIndex >= 0) {
            _spinnerWeek.setSelection(currentIndex)
        } else if (_selectedMachine == null) {
            val firstAvailableWeek = _weeks.firstOrNull { it.machines.isNotEmpty() }
            val index = _weeks.indexOfFirst { it == firstAvailableWeek }
            _spinnerWeek.setSelection(index)
            _selectedWeek = firstAvailableWeek
        } else {
            // If no week is enabled, both the spinner position and _selectedWeek are left
            // unchanged.
            val firstEnabled = _weeks.indexOfFirst { it !in disabled }
            if (firstEnabled >= 0) {
                _spinnerWeek.setSelection(firstEnabled)
                _selectedWeek = _weeks[firstEnabled]
            }
        }
    }

    // Machines with zero files in the selected week (all of them when no week is selected)
    private fun getDisabledMachines(): List<Machine> {
        _selectedWeek?.let { week -> return _machines.filter { !week.machines.contains(it) } }
        return _machines
    }

    // Weeks with zero files for the selected machine (all of them when no machine is selected)
    private fun getDisabledWeeks(): List<Week> {
        _selectedMachine?.let { machine -> return _weeks.filter { !machine.weeks.contains(it) } }
        return _weeks
    }
    
    /**
     * Replaces only the last occurrence, for example ("Line_A_7", "_", " - ") gives "Line_A - 7".
     * Input without the separator is returned unchanged.
     */
    private fun replaceLast(string: String, oldString: String, newString: String): String {
        val index = string.lastIndexOf(oldString)
        return if (index == -1) string else string.substring(0, index) +
                newString + string.substring(index + oldString.length)
    }

    /**
     * Converts fractional hours to H:MM, for example 1.5 gives "1:30" and 2.25 gives "2:15". Hours
     * get no leading zero.
     */
    private fun decimalHourToLabel(decimalHour: Double): String {
        // Split the double into the whole number part (hours) and the fractional part (part of an hour)
        val hour = floor(decimalHour)
        // Rounding the minutes to three decimals and then truncating means only values within
        // 0.0005 of the next minute round up. For example, 1.99999999 gives 59.9999994 minutes,
        // then 60.000, which rolls over.
        val fraction = decimalHour % 1

        // Convert the fractional part into minutes by multiplying by 60
        // The BigDecimal rounding absorbs small errors from the floating point representation.
        var minutes =
            BigDecimal((fraction * 60F).toString()).setScale(3, RoundingMode.HALF_UP).toFloat()
                .toInt()

        // Convert the whole part to an integer to be used as the hours in the final string
        var hourInt = hour.toInt()

        // If the minutes add up to 60, it means the hour has rolled over.
        // This will increment the hour and reset the minutes to 0
        if (minutes == 60) {
            // After a rollover, 1.99999999 becomes "2:00", and the wrap turns 23.99999999 into
            // "0:00".
            hourInt++
            hourInt %= 24 // Wrap around to 0 when the hour reaches 24
            minutes = 0
        }

        // Format the minutes with a leading zero if it is a single digit (e.g., "05" instead of "5")
        // to ensure a consistent HH:MM format
        val minutesStr = if (minutes.toString().length == 1) "0$minutes" else minutes.toString()

        // Return the formatted string
        return "$hourInt:$minutesStr"
    }

    /**
     * Runs on the main thread. The progress view is shown before launch so it is visible while the
     * earlier job is cancelled.
     */
    private fun populateTableFromSelection() {
        // Show loading then run heavy work on IO dispatcher and update UI on main
        _circularProgress.visibility = View.VISIBLE
        // The selection is captured now, so later spinner changes don't alter this run. The
        // finally block hides the progress view even if the coroutine fails, unless it was
        // cancelled because a newer run replaced it.
        _populateJob?.cancel()
        _populateJob = lifecycleScope.launch {
            try {
                populateTableFromSelectionAsync(week = _selectedWeek, machine = _selectedMachine)
            } finally {
                // Cancellation propagates as an exception through the try, so this check is what
                // stops a replaced run from hiding the newer run's spinner.
                if (coroutineContext[Job]?.isCancelled != true) {
                    _circularProgress.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Requires at least three underscores: three date parts plus the machine name.
     */
    private fun isFileNameValid(fileName: String): Boolean {
        return fileName.split("_").size >= 4
    }

    /**
     * Expects names starting with yyyy_MM_dd. If a part is missing or any parse fails, the
     * exception is caught and null is returned, so callers skip the file.
     */
    private fun parseDateFromFileName(fileName: String): LocalDate? {
        val formatter = DateTimeFormatter.ofPattern("yyyy_MM_dd", Locale.getDefault())
        val fileNameParts = fileName.split("_")
        return try {
            LocalDate.parse("${fileNameParts[0]}_${fileNameParts[1]}_${fileNameParts[2]}", formatter)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Joins everything after the date parts and drops everything from the first dot. For example,
     * "yyyy_MM_dd_Line_7.gsflogdb" gives "Line_7", which becomes "Line - 7".
     */
    private fun parseMachineNameFromFileName(fileName: String): String {
        val fileNameParts = fileName.split("_")
        return replaceLast(
            fileNameParts.subList(3, fileNameParts.size).joinToString("_").substringBefore("."),
            "_",
            " - "
        )
    }

    /**
     * Only files in both the week and the machine count. When either is null, no file matches and
     * every row shows "0".
     */
    private suspend fun populateTableFromSelectionAsync(week: Week?, machine: Machine?) {
        val machineFiles = machine?.files.orEmpty().toSet()

        // Prepare map of day -> file (if any)
        val fileByDay = EnumMap<DayOfWeek, File?>(DayOfWeek::class.java)
        val candidateFiles = week?.files.orEmpty()
        // Files are keyed by weekday. If two files in the week share a day, the later one in the
        // list replaces the earlier.
        for (f in candidateFiles) {
            if (f in machineFiles) {
                val name = f.name
                val date = parseDateFromFileName(name)
                if (date != null) {
                    fileByDay[date.dayOfWeek] = f
                }
            }
        }

        // Compute data and update UI per day
        for (day in _weekDays) {
            val file = fileByDay[day]
            // Each day is computed on the IO dispatcher one at a time, and its row is updated on
            // the main thread before the next day starts, so rows fill in progressively.
            val hoursDecimal: Double? = withContext(Dispatchers.IO) {
                if (file == null) null else try {
                    // A failed computation is logged and treated like a missing file, so that row
                    // shows "0" without a link.
                    DayActivityStatistics.computeStatistics(requireContext(), file.absolutePath).totalTimeAsDecimalHour
                } catch (e: Exception) {
                    ExceptionManager.logException(e)
                    null
                }
            }

            // Update UI rows
            val views = _dayRowViews[day] ?: continue
            // A day with no stored views is skipped rather than failing.
            val (dayLabel, hourLabel) = views
            val hourValue = when {
                hoursDecimal == null -> "0"
                // String.format uses the default locale, so the decimal separator may be a comma.
                AppSettings.instance.decimalHour -> "%.2f".format(hoursDecimal)
                else -> decimalHourToLabel(hoursDecimal)
            }
            hourLabel.text = hourValue

            // A file that yields zero hours gets no link. The underline and listener are also
            // cleared, so rows reused from an earlier selection do not keep stale links.
            val hasFile = hoursDecimal != null && hoursDecimal > 0
            if (hasFile) {
                dayLabel.paintFlags = dayLabel.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                // A non-null hoursDecimal is only produced when file is non-null, so the assertion
                // holds here.
                dayLabel.setOnClickListener { openDetailView(file!!) }
            } else {
                dayLabel.paintFlags = dayLabel.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                dayLabel.setOnClickListener(null)
            }
        }
    }

    /**
     * Passes the file path and name as extras to ShowResult under the keys "path" and "name".
     */
    private fun openDetailView(item: File) {
        val intent = Intent(requireContext(), ShowResult::class.java)
        intent.putExtra("path", item.path)
        intent.putExtra("name", item.name)
        startActivity(intent)
    }
}
