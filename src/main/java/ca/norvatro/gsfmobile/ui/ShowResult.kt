/*
 * Shows one recorded log database as a map track, a day activity chart and a per-task time
 * breakdown. onCreate loads the map layers named in the settings and reads the "path" and "name"
 * extras. It also builds the title from the name, zooms to a padded data extent and wires the
 * fullscreen map and the identify dialog. Each onResume rebuilds the file list, swaps in a
 * DayActivityChartsFragment and observes the view model index. Every index value sets bdPath and
 * machineInfo, which the comment button reads, then computes statistics off the main thread and
 * fills the task rows. decimalHourToLabel formats every hour value shown when decimal display is
 * off.
 */
package ca.norvatro.gsfmobile.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProvider

import ca.norvatro.gsflibrary.ShakeDatabaseLite
import ca.norvatro.gsfmap.DisplayUnit
import ca.norvatro.gsfmap.Extent
import ca.norvatro.gsfmap.Feature
import ca.norvatro.gsfmap.GsfMap
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.IdentifyMapAction
import ca.norvatro.gsfmap.gsflog.GsfLogDbManager
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.dayActivityChart.DayActivityChartLayoutView
import ca.norvatro.gsfmobile.dayActivityChart.DayActivityChartsFragment
import ca.norvatro.gsfmobile.dayActivityChart.DayActivityCommentDialogFragment
import ca.norvatro.gsfmobile.dayActivityChart.DayActivityStatistics
import ca.norvatro.gsfmobile.log.MessageDialog
import ca.norvatro.gsfmobile.settings.AppSettings
import ca.norvatro.gsfmobile.viewModel.DataIndexViewModel

import com.google.android.material.button.MaterialButton

import java.io.File
import java.nio.file.Paths

import kotlin.math.PI
import kotlin.math.floor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShowResult : AppCompatActivity() {

    /**
     * Path from the required "path" extra; used as the map database, the statistics source and the
     * basis for choosing the chart branch in onResume.
     */
    var file2Unzip: String = ""
    /**
     * Value of the "name" extra; the title is cut from it and it is matched as a suffix against
     * fileToShow entries.
     */
    private var file2Open: String? = ""
    private var openedFile: String? = ""
    private lateinit var bdPath: String
    private lateinit var indexViewModel: DataIndexViewModel
    /**
     * Rebuilt on every onResume with exactly one entry; the view model index is used as a position
     * into it.
     */
    var fileToShow = arrayListOf<String>()
    /**
     * Position in selectedFeature of the feature shown in the identify dialog; reset to 0 for each
     * identify action and moved by the dialog arrows.
     */
    private var activeFeatureSelected: Int = 0
    private lateinit var selectedFeature: List<Feature>

    lateinit var startTime: TextView
    lateinit var endTime: TextView
    lateinit var taskLayout: LinearLayout
    lateinit var totalTime: TextView
    private lateinit var machineInfo: ShakeDatabaseLite.Machine
    private lateinit var mapTrackView: GsfMapView
    private lateinit var mapCard: FrameLayout
    /**
     * Padded extent of the loaded data, or null when GsfLogDbManager gives none.
     */
    private var dataExtent: Extent? = null

    /**
     * mapTrackView is assigned in onCreate, so destroy is called on the same view that was moved
     * between containers.
     */
    override fun onDestroy() {
        super.onDestroy()
        mapTrackView.destroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before setContentView, so it precedes the inflation of the GsfMapView in the
        // layout.
        GsfMap.initializeAfterPermissionsReceived(this@ShowResult.applicationContext)
        setContentView(R.layout.activity_show_result)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        mapCard = findViewById(R.id.map_card_view)
        mapTrackView = findViewById(R.id.map_track_view)
        val gsfMapContainerCardview = findViewById<FrameLayout>(R.id.fullscreen_cardview)

        // The close button returns the map to its card; a view may have only one parent, so it is
        // detached from the fullscreen container before addView.
        findViewById<MaterialButton>(R.id.close_dialog_map).setOnClickListener {
            gsfMapContainerCardview.visibility = View.GONE
            val parent = mapTrackView.parent as ViewGroup
            parent.removeView(mapTrackView)
            mapCard.addView(mapTrackView)
        }

        mapTrackView.isAutoPanEnabled = false
        // Each refresh catches its own exception and shows a dialog, so one failing layer does not
        // stop the later ones from loading.
        refreshBasemap(mapTrackView)
        refreshOverlay(mapTrackView)
        refreshGeoPDF(mapTrackView)
        refreshTiles(mapTrackView)

        // The "path" extra is required; the non-null assertion throws when it is absent.
        file2Unzip = intent.getStringExtra("path")!!
        file2Open = intent.getStringExtra("name")
        // Drops the first three underscore-separated parts of the name, rejoins the rest and cuts
        // at the first dot, e.g. "a_b_c_D_T.gsflogdb" gives "D_T" and the title "D - T". A missing
        // name extra gives "? - ?".
        val date = file2Open?.split("_")?.slice(3 until file2Open?.split("_")!!.size)?.joinToString("_")?.split(".")?.get(0)
        supportActionBar?.title = StringBuilder().apply {
            append(date?.split("_")?.get(0) ?:"?")
            append(" - ")
            append(date?.split("_")?.get(1) ?:"?")
        }.toString()

        startTime = findViewById(R.id.start_time)
        endTime = findViewById(R.id.end_time)
        taskLayout = findViewById(R.id.linear_layout_task)
        totalTime = findViewById(R.id.total_time)

        // With a license, the map card is hidden, but the map is still loaded and zoomed below.
        if (AppSettings.instance.myLicense) {
            mapCard.visibility = View.GONE
        }

        mapTrackView.loadGsfLogDb(file2Unzip)

        // The raw extent is padded by validateExtent; when no extent is found, the map falls back
        // to zoom level 12.
        dataExtent = GsfLogDbManager.getExtent(Paths.get(file2Unzip).toString())
        dataExtent = validateExtent(dataExtent)

        if (dataExtent != null) {
            mapTrackView.zoomToExtent(dataExtent!!)
        }
        else {
            mapTrackView.zoomLevel = 12
        }

        // button to add a comment
        findViewById<MaterialButton>(R.id.btn_day_comment).setOnClickListener {
            val fm = supportFragmentManager
            val transaction = fm.beginTransaction()

            // A .logpkg file is passed as itself; any other file makes the dialog use
            // StorageManager.exportPath instead.
            val finalPath =
                if (File(file2Unzip).extension == "logpkg")
                    file2Unzip
                else
                    StorageManager.exportPath

            // bdPath and machineInfo are lateinit and are only assigned in the index observer set
            // up in onResume.
            DayActivityCommentDialogFragment
                .getInstance(
                    finalPath,
                    bdPath,
                    machineInfo)
                .show(transaction, null)
        }

        // Keeps the whole identified list so that the dialog arrows can step through it, and
        // starts at the first feature.
        val myAction: IdentifyMapAction  = IdentifyMapAction { features ->
            this.selectedFeature = features
            this.activeFeatureSelected = 0
            identifyOnMap(features.first())
        }

        // with a license, the map card stays hidden
        if (AppSettings.instance.myLicense) {
            mapCard.visibility = View.GONE
        }

        val frameContainerCardView = findViewById<FrameLayout>(R.id.result_map_frame)

        // The identify action is attached only when the map is moved to fullscreen, and closing
        // does not clear it.
        frameContainerCardView.setOnClickListener {
            // move the map view into the fullscreen container
            val parent = mapTrackView.parent as ViewGroup
            parent.removeView(mapTrackView)
            mapTrackView.mapAction = myAction
            gsfMapContainerCardview.visibility = View.VISIBLE
            val constraintLayoutContainer = findViewById<ConstraintLayout>(R.id.fullscreen_cardview_container)
            constraintLayoutContainer.addView(mapTrackView)
        }
        mapTrackView.displayUnit =
            if (AppSettings.instance.displayUnit == AppSettings.DisplayUnits.Metric) DisplayUnit.Metric else DisplayUnit.Imperial

        // Must be assigned here, because onResume reads indexViewModel and runs after onCreate.
        indexViewModel = ViewModelProvider(this)[DataIndexViewModel::class.java]
    }

    /**
     * Widens the extent by half its span on each side, so each span doubles, plus a margin in
     * degrees. Spans are converted to metres with an Earth radius of 6371000 m. E.g. a latitude
     * span of 0.0002° is about 22 m, which is under 50 m, so the larger 0.00033 margin is used and
     * each latitude bound moves out by 0.0001 + 0.00033.
     */
    private fun validateExtent(extent: Extent?): Extent? {
        return extent?.let {
            val latExtent = (it.maxLatitude - it.minLatitude)
            val lonExtent = (it.maxLongitude - it.minLongitude)

            val radiusEarth = 6371000.0
            val lonExtentUnits = lonExtent * (PI / 180) * radiusEarth
            val latExtentUnits = latExtent * (PI / 180) * radiusEarth

            // extents under 50 m get a wider margin
            val margin = if (lonExtentUnits < 50 || latExtentUnits < 50) 0.00033 else 0.000055
            // The Extent argument order is min longitude, max longitude, min latitude, max
            // latitude.
            Extent (
                it.minLongitude - (lonExtent/2) - margin,
                it.maxLongitude + (lonExtent/2) + margin,
                it.minLatitude - (latExtent/2) - margin,
                it.maxLatitude + (latExtent/2) + margin
            )
        }
    }

    /**
     * Everything below is rebuilt on each resume; the views are removed and the list is cleared
     * first so entries do not pile up.
     */
    override fun onResume() {
        super.onResume()
        taskLayout.removeAllViews()
        fileToShow.clear()

        // The coroutine runs on the main thread; only the add switches to IO, and fragment and
        // view work resumes on the main thread afterwards.
        lifecycleScope.launch {

            withContext(Dispatchers.IO) {
                fileToShow.add(File(file2Unzip).absolutePath)
            }

            val fm = supportFragmentManager
            val transaction = fm.beginTransaction()

            // Case-insensitive extension check, so a .logpkg path leaves this list empty.
            val dayActivityFiles = fileToShow
                .filter {
                    it.endsWith(".gsflogdb", true)
                }
                .toList()

            when {
                // File.endsWith compares whole path components, so this matches a parent directory
                // named exactly GSFLogDB.
                File(file2Unzip).extension == "logpkg" || File(file2Unzip).parentFile.endsWith("GSFLogDB") -> {
                    // position of the only file matching the opened name, -1 when none or several match
                    val index = fileToShow.indexOf(fileToShow.singleOrNull { it.endsWith(file2Open.toString(), true) })

                    // E.g. fileToShow ["/x/GSFLogDB/a.gsflogdb"] with name "a.gsflogdb" gives
                    // index 0, and a name matching no entry gives -1.
                    transaction
                        .replace(R.id.activity_graph, DayActivityChartsFragment.newInstance(dayActivityFiles, index = index))
                        .commit()

                }
                else -> {
                    transaction
                        .replace(R.id.activity_graph, DayActivityChartsFragment.newInstance(dayActivityFiles, index = 0))
                        .commit()

                }
            }
            // The placeholder chart view is hidden and the fragment container is shown only after
            // the commit.
            findViewById<DayActivityChartLayoutView>(R.id.activity_graph_not_load).visibility = View.GONE
            findViewById<View>(R.id.activity_graph).visibility = View.VISIBLE
        }

        val index = indexViewModel.index

        // onResume runs many times, so any earlier observer is removed to keep a single observer
        // on the index.
        index.removeObservers(this)
        index.observe(this) {
            taskLayout.removeAllViews()
            // The emitted value must be a valid position in fileToShow, which holds one entry, so
            // only 0 fits.
            val s = File(fileToShow[it]).toString()
            val path = Paths.get(s)
            bdPath = path.toAbsolutePath().toString()
            // The non-null assertion throws when the database has no machine record; this value is
            // what the comment dialog receives.
            machineInfo = ShakeDatabaseLite.getInstance(this, bdPath).getMachine()!!

            lifecycleScope.launch {
                val statPath = File(file2Unzip).absolutePath
                // Statistics come from file2Unzip, not from the indexed entry; with the
                // single-entry list both name the same file.
                val statistics = withContext(Dispatchers.IO) { DayActivityStatistics.computeStatistics(this@ShowResult, statPath) }

                // With decimal hours on, 8.5 shows as "8.50", otherwise as "8:30"; a null start
                // time sets null text.
                startTime.text = statistics.startTimeAsDecimalHour?.let {
                    if (AppSettings.instance.decimalHour) {
                        "%.2f".format(it.toFloat())
                    }
                    else {
                        decimalHourToLabel(it)
                    }
                }

                endTime.text = statistics.endTimeAsDecimalHour?.let {
                    if (AppSettings.instance.decimalHour) {
                        "%.2f".format(it.toFloat())
                    }
                    else {
                        decimalHourToLabel(it)
                    }
                }

                // Task rows and the total time text are only set when there are work events.
                if (statistics.workEvents.isNotEmpty()) {
                    // The sum of all event hours is the denominator for every percentage below.
                    var totalWorkValue = 0.0

                    for ((_, value) in statistics.workEvents) {
                        totalWorkValue += value
                    }

                    for ((desc, value) in statistics.workEvents) {
                        val linearLayout = LinearLayout(this@ShowResult).apply {
                            orientation = LinearLayout.HORIZONTAL
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                        }

                        val descTextView = TextView(this@ShowResult).apply {
                            maxLines = 2
                            ellipsize = TextUtils.TruncateAt.MARQUEE
                            marqueeRepeatLimit = 2
                            textSize = 18f
                            layoutParams = LinearLayout.LayoutParams(
                                0,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                0.6f
                            )
                            // An empty description is shown with the "unspecified" string.
                            text = "${desc.ifEmpty { getString(R.string.unspecified) }} :"
                            linearLayout.addView(this)

                        }
                        val valuePercent = TextView(this@ShowResult).apply {
                            maxLines = 1
                            textSize = 18f
                            layoutParams = LinearLayout.LayoutParams(
                                0,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                0.4f
                            )
                            gravity = Gravity.START
                            // E.g. an event of 1.5 h out of a 6.0 h work total shows "1:30 - 25%";
                            // toInt truncates the percentage.
                            text = (if (!AppSettings.instance.decimalHour) {
                                decimalHourToLabel(value)
                            }
                            else {
                                "%.2f".format(value.toFloat())
                            }) +
                                    " - ${(((value / totalWorkValue) * 100).toInt())}%"

                            linearLayout.addView(this)
                        }
                        taskLayout.addView(linearLayout)
                    }

                    // Total hours truncated to hundredths, scaled by 100, e.g. 7.4789 becomes
                    // 747.0; a null total becomes 0.
                    val totalTimeFloat : Float = statistics.totalTimeAsDecimalHour?.times(100)?.toInt()?.toFloat() ?: 0f
                    // Gap between total time and summed work time, both truncated to hundredths,
                    // e.g. 7.47 − 7.23 (from 7.2345) gives about 0.24 h.
                    val totalTimeRoundedDouble = (totalTimeFloat / 100 - (totalWorkValue * 100).toInt() / 100f).toDouble()
                    // 0.016 h is just under one minute, so smaller gaps get no missing-data row.
                    if (totalTimeRoundedDouble > 0.016) {
                        val linearLayout = LinearLayout(this@ShowResult).apply {
                            orientation = LinearLayout.HORIZONTAL
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                        }

                        val descTextView = TextView(this@ShowResult).apply {
                            maxLines = 2
                            ellipsize = TextUtils.TruncateAt.MARQUEE
                            marqueeRepeatLimit = 2
                            textSize = 18f
                            layoutParams = LinearLayout.LayoutParams(
                                0,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                0.6f
                            )
                            // The missing-data row uses the same layout as a task row but with red
                            // text.
                            text = "${context.getString(R.string.missing_data)} :"
                            setTextColor(resources.getColor(R.color.red))
                            linearLayout.addView(this)

                        }
                        val valuePercent = TextView(this@ShowResult).apply {
                            maxLines = 1
                            textSize = 18f
                            layoutParams = LinearLayout.LayoutParams(
                                0,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                0.4f
                            )
                            gravity = Gravity.START
                            text = (if (!AppSettings.instance.decimalHour) {
                                decimalHourToLabel(totalTimeRoundedDouble)
                            }
                            else {
                                "%.2f".format(totalTimeRoundedDouble.toFloat())
                            }) +
                                    " - ${(((totalTimeRoundedDouble / totalWorkValue) * 100).toInt())}%"
                            setTextColor(resources.getColor(R.color.red))
                            linearLayout.addView(this)
                        }
                        taskLayout.addView(linearLayout)
                    }
                    totalTime.text = statistics.totalTimeAsDecimalHour?.let {
                        if (AppSettings.instance.decimalHour) {
                            "%.2f".format(it.toFloat())
                        }
                        else {
                            decimalHourToLabel(it)
                        }
                    }
                }
            }
            // Recorded after each index update, once the statistics coroutine has been launched.
            openedFile = file2Open
        }
    }

    /**
     * Whole hours come from floor and minutes from the truncated fractional part, e.g. 8.75 gives
     * "8:45". A minute value of 60 rolls into the next hour modulo 24, and single-digit minutes
     * are zero-padded, so 5 becomes "05".
     */
    fun decimalHourToLabel(decimalHour: Double): String {
        var hours = floor(decimalHour).toInt()
        var minutes = (60 * (decimalHour % 1)).toInt()
        when {
            minutes == 60 -> {
                minutes = 0
                hours = (hours + 1) % 24
            }
            else -> {}
        }
        return "$hours:" + when (minutes.toString().length) {
            1 -> "0$minutes"
            else -> minutes.toString()
        }
    }

    /**
     * refreshBasemap, refreshOverlay, refreshGeoPDF and refreshTiles share one pattern: load the
     * layer named in AppSettings and, on any exception, show a map dialog with the exception
     * message.
     */
    private fun refreshBasemap(mapView: GsfMapView){
        try {
            loadBasemap(AppSettings.instance.basemap, mapView)
        } catch (ex: Exception) {
            val msgMap = "Erreur lors de l'ouverture de la carte.\n${ex.message}"
            MessageDialog.show(this, msgMap, getString(R.string.map))
        }
    }

    private fun refreshOverlay(mapView: GsfMapView){
        try {
            loadOverlay(AppSettings.instance.overlay, mapView)
        } catch (ex: Exception) {
            val msgMap = "Erreur lors de l'ouverture de la carte.\n${ex.message}"
            MessageDialog.show(this, msgMap, getString(R.string.map))
        }
    }

    private fun refreshGeoPDF(mapView: GsfMapView){
        try {
            loadGeoPDF(AppSettings.instance.geopdf, mapView)
        } catch (ex: Exception) {
            val msgMap = "Erreur lors de l'ouverture de la carte.\n${ex.message}"
            MessageDialog.show(this, msgMap, getString(R.string.map))
        }
    }

    private fun refreshTiles(mapView: GsfMapView){
        try {
            loadTiles(AppSettings.instance.tiles, mapView)
        } catch (ex: Exception) {
            val msgMap = "Erreur lors de l'ouverture de la carte.\n${ex.message}"
            MessageDialog.show(this, msgMap, getString(R.string.map))
        }
    }

    /**
     * An empty setting passes null to the map view; any other name is resolved under
     * StorageManager.getMapPath() as an absolute path.
     */
    private fun loadBasemap(basemap: String, mapView: GsfMapView) {
        if (basemap.isEmpty()) {
            mapView.loadBasemap(null)
        } else {
            val path = Paths.get(StorageManager.getMapPath(), basemap)
            mapView.loadBasemap(path.toAbsolutePath().toString())
        }
    }

    private fun loadOverlay(overlay: String, mapView: GsfMapView) {
        if (overlay.isEmpty()) {
            mapView.loadOverlay(null)
        } else {
            val path = Paths.get(StorageManager.getMapPath(), overlay)
            mapView.loadOverlay(path.toAbsolutePath().toString())
        }
    }

    private fun loadGeoPDF(geopdf: String, mapView: GsfMapView) {
        if (geopdf.isEmpty()) {
            mapView.loadGeoPDF(null)
        } else {
            val path = Paths.get(StorageManager.getMapPath(), geopdf)
            mapView.loadGeoPDF(path.toAbsolutePath().toString())
        }
    }

    private fun loadTiles(tiles: String, mapView: GsfMapView) {
        if (tiles.isEmpty()) {
            mapView.loadTiles(null)
        } else {
            val path = Paths.get(StorageManager.getMapPath(), tiles)
            mapView.loadTiles(path.toAbsolutePath().toString())
        }
    }

    /**
     * Every menu item, the home-up arrow included, is handled as back, and the result is always
     * true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        onBackPressed()
        return true
    }

    /**
     * Builds a new dialog on each call; an arrow dismisses it, moves activeFeatureSelected and
     * calls this method again. Each arrow is hidden at its end of the list, which keeps the index
     * in bounds, and with one feature both arrows are hidden.
     */
    private fun identifyOnMap(feature: Feature) {
        val context = this
        val builder2 = AlertDialog.Builder(context)
        val customLayout2: View = View.inflate(context, ca.norvatro.gsfmobile.R.layout.dialog_identify, null)
        builder2.setView(customLayout2)
        val identifyDialog = builder2.create()
        // A transparent window background lets only the inflated layout's own drawables show.
        identifyDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        val titleIdentify : TextView = customLayout2.findViewById(ca.norvatro.gsfmobile.R.id.title_identify)
        val tableLayout: TableLayout = customLayout2.findViewById(ca.norvatro.gsfmobile.R.id.identify_text)
        val exportWaypoint: MaterialButton = customLayout2.findViewById(ca.norvatro.gsfmobile.R.id.export_waypoint)
        val editWaypoint: MaterialButton = customLayout2.findViewById(ca.norvatro.gsfmobile.R.id.edit_waypoint)
        val btnCloseIdentify: MaterialButton = customLayout2.findViewById(ca.norvatro.gsfmobile.R.id.btn_identify_close)
        val leftButton: ImageButton = customLayout2.findViewById(ca.norvatro.gsfmobile.R.id.identify_left)
        val rightButton: ImageButton = customLayout2.findViewById(ca.norvatro.gsfmobile.R.id.identify_right)
        if (activeFeatureSelected == 0) {
            leftButton.visibility = View.GONE
        }
        if (activeFeatureSelected == selectedFeature.size - 1) {
            rightButton.visibility = View.GONE
        }

        rightButton.setOnClickListener {
            identifyDialog.dismiss()
            activeFeatureSelected++
            identifyOnMap(selectedFeature[activeFeatureSelected])
        }
        leftButton.setOnClickListener {
            identifyDialog.dismiss()
            activeFeatureSelected--
            identifyOnMap(selectedFeature[activeFeatureSelected])
        }

        titleIdentify.text =feature.layerName
        // Export and edit actions are always hidden in this dialog.
        exportWaypoint.visibility = View.GONE
        editWaypoint.visibility = View.GONE

        // Each attribute other than "GEOM" becomes a two-column row, name in column 0 capped at
        // 120 dp and value in column 1; null attributes add no rows.
        feature.attributes?.keys?.forEach {
            if (it != "GEOM") {
                val tableRow = TableRow(context)
                val lp = TableRow.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                tableRow.layoutParams = lp

                val attributeTitle = TextView(tableRow.context)
                attributeTitle.text = it
                attributeTitle.maxWidth = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 120f,
                    resources.displayMetrics
                ).toInt()
                attributeTitle.textSize = 18f
                attributeTitle.gravity = Gravity.START
                attributeTitle.setPadding(15, 0, 0, 0)
                attributeTitle.background =
                    AppCompatResources.getDrawable(context, R.drawable.white_board)
                val lp1 = TableRow.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                lp1.setMargins(2, 1, 2, 1)
                attributeTitle.setPadding(15, 8, 8, 8)
                lp1.column = 0
                attributeTitle.layoutParams = lp1
                tableRow.addView(attributeTitle)

                val attributeValue = TextView(tableRow.context)
                // A null attribute value is shown as the text "null", since toString is called on
                // the nullable value.
                attributeValue.text = feature.attributes!![it].toString()
                attributeValue.textSize = 18f
                attributeValue.ellipsize = TextUtils.TruncateAt.END
                attributeValue.gravity = Gravity.START
                attributeValue.background =
                    AppCompatResources.getDrawable(context, R.drawable.white_board)
                val lp2 = TableRow.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                lp2.setMargins(2, 1, 2, 1)
                attributeValue.setPadding(15, 8, 8, 8)
                lp2.column = 1
                attributeValue.layoutParams = lp2
                tableRow.addView(attributeValue)

                tableRow.background =
                    AppCompatResources.getDrawable(context, R.drawable.background_table)
                tableLayout.addView(tableRow)
            }
        }

        btnCloseIdentify.setOnClickListener {
            identifyDialog.dismiss()
        }
        identifyDialog.show()
    }
}
