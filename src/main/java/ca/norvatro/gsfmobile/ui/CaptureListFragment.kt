/*
 * Lists the features of a chosen geopackage layer and lets the user select, edit, delete, export
 * or import them. onCreate reads the table names and display labels. onCreateView turns the tables
 * into spinner labels, and each spinner selection runs populateListView, which maps the label back
 * to a GeopackageManager feature table and rebuilds listFeature and featureAdapter. The delete,
 * export and long-click edit actions all work on the list and adapter from the latest
 * populateListView call. Import goes from the system picker through chooseFileLauncher to a
 * FileSelectionCallback, copies each file to a temp file, imports it on the IO dispatcher and then
 * refreshes the list.
 */
package ca.norvatro.gsfmobile.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ca.norvatro.gsflog.Feature.WaypointColorGridView
import ca.norvatro.gsfmap.Feature
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.geogsf.GeoGsfManager
import ca.norvatro.gsfmap.geopackage.GeopackageFeature
import ca.norvatro.gsfmap.geopackage.GeopackageFeatureTable
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.goto_.Goto
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager
import ca.norvatro.gsfmobile.MainActivity
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.adapter.FeaturesRecyclerAdapter
import ca.norvatro.gsfmobile.dataClass.FeatureItem
import ca.norvatro.gsfmobile.dataClass.SqliteHandler
import ca.norvatro.gsfmobile.handler.AdapterHelper.FeatureRecyclerAdapterHelper
import ca.norvatro.gsfmobile.handler.Dialogs.CancellableProgressDialog
import ca.norvatro.gsfmobile.handler.Dialogs.ExportFeature.Views.Main.ViewExportHandler
import ca.norvatro.gsfmobile.handler.Dialogs.ViewDeleteHandler
import ca.norvatro.gsfmobile.handler.Lists.CaptureListFragment.CaptureListFragmentHelper
import ca.norvatro.gsfmobile.handler.Lists.MapEntities.EntityHandler
import ca.norvatro.gsfmobile.handler.Strings.ResourceStringsHandler
import ca.norvatro.gsfmobile.log.ExceptionManager
import ca.norvatro.gsfmobile.log.MessageDialog
import ca.norvatro.gsfmobile.settings.AppSettings

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import mil.nga.sf.Point

class CaptureListFragment : Fragment(), FeaturesRecyclerAdapter.FeaturesListAdapterInterface {

    /**
     * Set by openDeviceFolder just before the picker is launched and read by chooseFileLauncher
     * when the result comes back, so each new pick replaces the previous callback.
     */
    private var fileSelectionCallback: FileSelectionCallback? = null

    /**
     * Assigned in onCreateView; populateListView finds the select-all checkbox and the
     * RecyclerView through it, so populateListView can only run after the view exists.
     */
    private lateinit var root: View

    // Tables from the database
    private lateinit var captureTable: ArrayList<String>

    // Table currently shown in the list
    private var dataTable: GeopackageFeatureTable? = null

    // Feature list from current layer
    private lateinit var listFeature: ArrayList<FeatureItem>

    // Information of the current layer
    private var tableType: String = "WAYPOINT"

    // Buttons
    private lateinit var btnOpenDeleteDialog: ImageButton
    private lateinit var btnBatchExport: ImageButton
    private lateinit var btnBatchImport: ImageButton

    // Toolbar
    private lateinit var toolbar : Toolbar

    /**
     * Wraps showTableList, so a spinner position is also an index into showTableList.
     */
    private lateinit var spinnerArrayAdapter: ArrayAdapter<String>
    lateinit var spinnerTable: Spinner
    /**
     * Holds the display labels, not the raw table names; populateListView compares a label with
     * the feature*Str strings to pick a table, so every label must equal one of those strings
     * exactly.
     */
    private lateinit var showTableList: List<String>

    //Strings
    private lateinit var featureWaypointStr: String
    /**
     * These labels are used twice: as spinner text, through helperMap, and as the keys
     * populateListView matches to choose a feature table. featureWaypointStr comes from a helper
     * constant; the others are built from string resources in onCreate.
     */
    private lateinit var featureLineStr : String
    private lateinit var featurePolyGStr : String
    private lateinit var featureImportLineStr: String
    private lateinit var featureImportPolyGStr : String
    private lateinit var featureImportWaypointStr: String

    /**
     * Assigned only when populateListView resolves a table; the delete button, the edit dialog and
     * the select-all checkbox all use whichever adapter was built last.
     */
    private lateinit var featureAdapter: FeaturesRecyclerAdapter

    /**
     * Registered as a field initializer so that it exists before the fragment is created, as the
     * Activity Result API requires. A cancelled pick, or a result with no Intent, never reaches
     * the callback.
     */
    private val chooseFileLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            if (data != null) {
                val uris = mutableListOf<Uri>()
                // With EXTRA_ALLOW_MULTIPLE, several picks arrive in clipData, while a single pick
                // may arrive only in data.data. The elvis branch runs only when clipData is null,
                // because let returns Unit otherwise. If neither is present, the callback receives
                // an empty list.
                data.clipData?.let { clipData ->
                    for (i in 0 until clipData.itemCount) {
                        uris.add(clipData.getItemAt(i).uri)
                    }
                } ?: data.data?.let { uri ->
                    uris.add(uri)
                }
                fileSelectionCallback?.onFilesSelected(uris)
            }
        }
    }

    /**
     * Copies the picked content into a new file in cacheDir named with the "imported_" prefix and
     * File.createTempFile's default ".tmp" suffix, because the importers take a filesystem path. A
     * null stream fails the !! with an exception, which the caller treats as a failed import. The
     * caller deletes the file.
     */
    private fun copyUriToTempFile(context: Context, uri: Uri): File {
        val inputStream: InputStream = context.contentResolver.openInputStream(uri)!!
        val tempFile = File.createTempFile("imported_", null, context.cacheDir)

        FileOutputStream(tempFile).use { output ->
            inputStream.copyTo(output)
        }
        inputStream.close()

        return tempFile
    }

    /**
     * Runs before onCreateView, so captureTable and all the labels are ready when the spinner list
     * is built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Captures the raw table names once; later imports do not change this list.
        captureTable = SqliteHandler(context).table

        featureWaypointStr = FeatureRecyclerAdapterHelper.waypointKeyName
        featureLineStr = ResourceStringsHandler.buildStringWith(this.requireContext(), FeatureRecyclerAdapterHelper.polylineStrID)
        featurePolyGStr = ResourceStringsHandler.buildStringWith(this.requireContext(), FeatureRecyclerAdapterHelper.polyGStrID)
        featureImportLineStr = ResourceStringsHandler.buildStringWith(this.requireContext(), FeatureRecyclerAdapterHelper.importedPolyineStrID)
        featureImportPolyGStr = ResourceStringsHandler.buildStringWith(this.requireContext(), FeatureRecyclerAdapterHelper.importedPolyGStrID)
        featureImportWaypointStr = ResourceStringsHandler.buildStringWith(this.requireContext(), FeatureRecyclerAdapterHelper.importedWaypointsID)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_capture_list, container, false)

        toolbar = root.findViewById(R.id.toolbar)
        toolbar.setTitle(getString(R.string.data))

        btnBatchExport = root.findViewById(R.id.btn_batch_export)
        btnBatchImport = root.findViewById(R.id.btn_batch_import_local)
        btnOpenDeleteDialog= root.findViewById(R.id.btn_open_delete_dialog)

        spinnerTable = root.findViewById(R.id.spinner_list_table)

        // Maps the raw table names from CaptureListFragmentHelper to display labels. A name not in
        // the map passes through the filter below unchanged and shows as its raw name.
        val helperMap = mapOf(
            CaptureListFragmentHelper.tableType to featureWaypointStr,
            CaptureListFragmentHelper.tableTypeLine to featureLineStr,
            CaptureListFragmentHelper.tableTypePolyg to featurePolyGStr,
            CaptureListFragmentHelper.tableTypeOtherPolyG to featureImportLineStr,
            CaptureListFragmentHelper.tableTypeOtherLine to featureImportPolyGStr,
            CaptureListFragmentHelper.tableTypeOtherPoint to featureImportWaypointStr
        )

        // Remove GSF and track tables
        showTableList = captureTable.filter { it
            .startsWith("GSF").not()
                    && it != "TRACKLINE"
                    && it != "OTHER_TRACKPOINT"
                    && it != "OTHER_TRACKLINE"
        }.map { helperMap[it] ?: it }

        // Swap the last two entries
        if (showTableList.size >= 2) {
            // Example: the filtered labels [A, B, C] become [A, C, B]; lists with fewer than two
            // entries are left as they are. This changes only the display order, because tables
            // are looked up by label, not by position.
            val swapList = showTableList.toMutableList()
            val lastIndex = swapList.size - 1
            val secondLastIndex = swapList.size - 2
            val temp = swapList[lastIndex]
            swapList[lastIndex] = swapList[secondLastIndex]
            swapList[secondLastIndex] = temp
            showTableList = swapList.toList()
        }

        //Init feature list
        listFeature = ArrayList()

        // The built-in dropdown layout shows each label as plain text; a Spinner reports its
        // initial selection once it is laid out, which fills the list with the first table without
        // any click.
        spinnerArrayAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, showTableList)
        spinnerTable.adapter = spinnerArrayAdapter
        spinnerTable.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // i indexes showTableList directly, since the adapter wraps that same list.
                populateListView(i)
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
            }
        }

        // Delete button
        btnOpenDeleteDialog.setOnClickListener {
            // The delete dialog gets the live listFeature and adapter, so it works on the list
            // from the current table.
            if (EntityHandler.anyFeaturesAreSelected(listFeature)) {
                ViewDeleteHandler(context, listFeature, featureAdapter)
            } else {
                Toast.makeText(context, getString(R.string.need_select_items),
                    Toast.LENGTH_LONG)
                    .show()
            }
        }

        // Export button
        btnBatchExport.setOnClickListener {
            // Nothing is exported unless at least one row is checked.
            if (!listFeature.any { featureItem: FeatureItem -> featureItem.isChecked }) {
                Toast.makeText(
                    context,
                    getString(R.string.need_select_items),
                    Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }

            // Each selected item's feature is cast to Feature, and only GeopackageFeature
            // instances reach the export dialog.
            val selectedFeatures = EntityHandler.getSelectedEntities(listFeature) { it.feature as Feature }
            ViewExportHandler(requireContext(), selectedFeatures.filterIsInstance<GeopackageFeature>())
        }

        // Import button
        btnBatchImport.setOnClickListener {
            openDeviceFolder(object : FileSelectionCallback {
                override fun onFilesSelected(uris: List<Uri>) {
                    // Files are handled one after another, since each showLayerSelectionDialog
                    // call suspends until its import ends. The list is reloaded only once, for the
                    // spinner's current position, after the last file.
                    CoroutineScope(Dispatchers.Main).launch {
                        uris.forEach {file ->
                            if (file.path != null && file.path!!.isNotEmpty()) {
                                showLayerSelectionDialog(file)
                            }
                        }
                        val position = spinnerTable.selectedItemPosition
                        populateListView(position)
                    }
                }
            })

        }

        return root
    }



    /**
     * Runs on the IO dispatcher and switches to Main for every dialog call. The importer is chosen
     * in order: a GeoGsfManager extension that also passes isGeoGsfCompatible; then the GEOGSF
     * extension if OtherMachinesTracklogManager accepts the file; otherwise the file is reported
     * as incompatible. runCatching turns a throwing check into false, so that case falls through
     * to the next branch.
     */
    suspend fun showLayerSelectionDialog(fileSelectedUri: Uri): Unit = withContext(Dispatchers.IO){
        // The progress dialog is built and shown on the main thread, and the same instance is then
        // used from IO for progress updates.
        val cancellableProgressDialog = withContext(Dispatchers.Main) {
            CancellableProgressDialog(requireContext(), getString(R.string.importation)).apply { show() }
        }

        // A failed copy or import closes the progress dialog and shows the import error.
        suspend fun importFailed(e: Exception) {
            // importFailed returns normally, so after it runs the caller continues to the
            // temp-file cleanup, except when the copy itself failed.
            withContext(Dispatchers.Main) {
                cancellableProgressDialog.dismiss()
                MessageDialog.show(requireContext(),
                    getString(R.string.error_importing), getString(R.string.error), getString(R.string.close))
            }
            ExceptionManager.logException(e)
        }

        // If the copy fails there is no temp file, so the method returns before the cleanup at the
        // end.
        val tempFile = try {
            copyUriToTempFile(requireContext(), fileSelectedUri)
        } catch (e: Exception) {
            importFailed(e)
            return@withContext
        }
        val fileSelected = tempFile.absolutePath
        // The extension comes from the picked document's display name, because the temp file
        // always ends in ".tmp". For example, "survey.GPKG" gives "GPKG", and extensions are
        // compared ignoring case. A name with no dot gives "", and an unknown name gives null;
        // neither matches.
        val documentFile = DocumentFile.fromSingleUri(requireContext(), fileSelectedUri)
        val fileExt = documentFile?.name?.substringAfterLast('.', "")

        if (GeoGsfManager.FILE_EXTENSIONS.any { it.equals(fileExt, true) } && runCatching { GeoGsfManager.isGeoGsfCompatible(fileSelected) }.getOrDefault(false)) {
            try {
                // Each (progress, total) step goes to the dialog, and the importer gets back the
                // negation of updateProgress's Boolean. The tracklog branch below uses the same
                // convention through its callback interface.
                GeoGsfManager.import(fileSelected) { progress, total ->
                    !cancellableProgressDialog.updateProgress(progress, total)
                }

                withContext(Dispatchers.Main) {
                    cancellableProgressDialog.dismiss()
                    MessageDialog.show(requireContext(),
                        getString(R.string.operation_completed), getString(R.string.importation2))
                }
            } catch (e: Exception) {
                importFailed(e)
            }
        } else if (GeoGsfManager.GEOGSF_FILE_EXTENSION.equals(fileExt, true) && runCatching { OtherMachinesTracklogManager.isGeogsfCompatible(fileSelected) }.getOrDefault(false)) {
            try {
                // Reached only when the first branch was rejected, so a file accepted by
                // GeoGsfManager is never passed to this importer.
                OtherMachinesTracklogManager.importGeogsf(fileSelected, object : OtherMachinesTracklogManager.Companion.ProgressCallback {
                    override fun onProgress(progress: Int, total: Int): Boolean {
                        return !cancellableProgressDialog.updateProgress(progress, total)
                    }
                })

                withContext(Dispatchers.Main) {
                    cancellableProgressDialog.dismiss()
                    MessageDialog.show(requireContext(),
                        getString(R.string.operation_completed), getString(R.string.importation2))
                }
            } catch (e: Exception) {
                importFailed(e)
            }
        } else {
            // Reached when no extension matches or when both compatibility checks reject the file,
            // including checks that threw.
            withContext(Dispatchers.Main) {
                cancellableProgressDialog.dismiss()
                MessageDialog.show(requireContext(),
                    getString(R.string.file_uncompatible), getString(R.string.data))
            }
        }
        // Runs after a successful import, a failed import or an incompatible file, so the cached
        // copy is removed in each of those cases.
        tempFile.delete()
    }

    /**
     * Maps the label at position to one of the six GeopackageManager tables and rebuilds the list
     * from it. An unknown label gives a null table: dataTable becomes null and the list and
     * adapter are left as they were. Any exception, such as a bad UID, is shown in a message
     * dialog instead of propagating.
     */
    fun populateListView(position: Int) {
        try {
            val checkbox = root.findViewById<CheckBox>(R.id.checkbox_select_all)

            // Read before the rebuild so the select-all state at the moment of switching can be
            // cleared later.
            val currentChecked = checkbox.isChecked

            // Updates the field; the local with the same name on the next line is what the when
            // uses.
            tableType = showTableList[position]

            val tableType = showTableList[position]
            val featureTable = when (tableType) {
                featureWaypointStr -> GeopackageManager.waypointFeatureTable
                featureLineStr -> GeopackageManager.polylineFeatureTable
                featurePolyGStr -> GeopackageManager.polygonFeatureTable
                featureImportLineStr -> GeopackageManager.otherPolylineFeatureTable
                featureImportPolyGStr -> GeopackageManager.otherPolygonFeatureTable
                featureImportWaypointStr -> GeopackageManager.otherWaypointFeatureTable
                else -> null
            }

            // Stored even when null. onLongClick reads dataTable.features by the same position as
            // listFeature, so both must come from the same table.
            dataTable = featureTable

            featureTable?.let { table ->
                // Build the feature list directly from the table
                listFeature.clear()

                // The UID attribute is turned into a string and then into an Int. A missing UID
                // becomes "null", which fails toInt and ends in the catch block below.
                table.features.forEach { feature ->
                    val uid = (feature.attributes["UID"].toString()).toInt()
                    listFeature.add(FeatureItem(feature = feature, id = uid, isChecked = false))
                }

                val recyclerview = root.findViewById<RecyclerView>(R.id.data_list_capture)
                // A new adapter is built on every call but shares the same listFeature instance,
                // and this fragment receives its long clicks.
                featureAdapter = FeaturesRecyclerAdapter(requireContext(), listFeature,
                    showTableList[position], this)

                val layout = LinearLayoutManager(requireContext())
                layout.orientation = RecyclerView.VERTICAL
                recyclerview.layoutManager = layout
                recyclerview.adapter = featureAdapter

                // Agregar separadores
                if (recyclerview.itemDecorationCount == 0) {
                    recyclerview.addItemDecoration(
                        DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
                    )
                }

                // The posted block runs after the synchronous setAllChecked below and after the
                // new checkbox listener is in place. Example: if select-all was on when switching,
                // the new rows are first all checked, then the block unchecks the box, the
                // listener clears them, and the new table ends with nothing selected.
                recyclerview.post {
                    // Reset the select-all state when switching tables
                    if (currentChecked) {
                        checkbox.isChecked = false
                        featureAdapter.setAllChecked(false)
                    }
                }

                featureAdapter.setAllChecked(currentChecked)

                // Replaced on every call so that the checkbox always drives the newest adapter.
                checkbox.setOnCheckedChangeListener { _, isChecked ->
                    featureAdapter.setAllChecked(isChecked)
                }
            }

        } catch (e: Exception) {
            MessageDialog.show(requireContext(), e.message.toString(), getString(R.string.data))
        }
    }

    private fun openDeviceFolder(callback: FileSelectionCallback) {
        fileSelectionCallback = callback

        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        val chooser = Intent.createChooser(intent, "Choose a file")
        chooseFileLauncher.launch(chooser)
    }

    // Long click on a feature opens the edit dialog
    override fun onLongClick(position: Int) {
        // Builds the edit dialog for the feature at position, which indexes both
        // dataTable.features and listFeature; these line up because populateListView builds the
        // list in table order. A null context leaves builder and dialog null, and the dialog then
        // never shows.
        val builder = context?.let { AlertDialog.Builder(it) }
        val view = View.inflate(context, R.layout.dialog_edit_capture, null)
        builder?.setView(view)
        val dialog = builder?.create()

        // Clears the window background so that only the dialog layout's own background is drawn.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) // Background transparent

        // Reads the feature from the table rather than from listFeature, and casts it to
        // GeopackageFeature for layerName, color and update.
        val feature = dataTable!!.features[position] as GeopackageFeature

        // Set up view
        val titleIdentify = view.findViewById<TextView>(R.id.title_identify)
        val btnClrName = view.findViewById<MaterialButton>(R.id.btn_color_name)
        val txtLabelName = view.findViewById<TextInputEditText>(R.id.txt_label_name)
        val txtCommentName = view.findViewById<TextInputEditText>(R.id.txt_comment_name)
        val btnShowInMap = view.findViewById<MaterialButton>(R.id.btn_show_in_map)
        val btnGoto = view.findViewById<MaterialButton>(R.id.btn_goto)
        val btnConfirmEditWaypoint = view.findViewById<MaterialButton>(R.id.btn_confirm_edit_waypoint)

        // If name of the layer of the feature contains OTHER then it can't be edited:
        if (feature.layerName.contains("OTHER")) {
            // Layers whose name contains "OTHER" are read-only: the fields are disabled, the color
            // button is not clickable and the confirm button is hidden.
            txtLabelName.isEnabled = false
            txtCommentName.isEnabled = false
            btnClrName.isClickable = false
            btnConfirmEditWaypoint.visibility = View.GONE
        } else {
            txtLabelName.isEnabled = true
            txtCommentName.isEnabled = true
            btnClrName.isClickable = true
            btnConfirmEditWaypoint.visibility = View.VISIBLE
        }

        // Go to is only available for points
        if (feature.geometry !is Point) {
            btnGoto.visibility = View.GONE
        } else {
            btnGoto.visibility = View.VISIBLE
        }

        // Hides and dismisses the dialog, passes the feature to Goto, and then opens the map with
        // an empty argument bundle.
        btnGoto.setOnClickListener {
            view.visibility = View.GONE
            dialog?.dismiss()
            Goto.gotoFeature(feature)
            // The cast requires the host activity to be MainActivity; any other host would throw
            // ClassCastException.
            val navController = (context as MainActivity).findNavController(R.id.nav_host_fragment_activity_main)
            val bundle = Bundle()
            navController.navigate(R.id.show_map_fragment, bundle)
        }

        btnShowInMap.setOnClickListener {
            view.visibility = View.GONE
            dialog?.dismiss()

            // A point's extent is a single location, so a maximum zoom of 16 is passed for points
            // and null for other geometries. The ZoomToExtent value is sent as JSON under the
            // "zoomToExtent" key.
            val extent = Geometry.getExtent(feature.geometry)
            val maxZoomlevel: Byte? = if (feature.geometry is Point) 16.toByte() else null

            val navController = (context as MainActivity).findNavController(R.id.nav_host_fragment_activity_main)
            val bundle = Bundle()
            bundle.putString(
                "zoomToExtent", Json.encodeToString(
                    MapFragment.ZoomToExtent.serializer(),
                    MapFragment.ZoomToExtent(extent, 50, maxZoomlevel)
                )
            )
            navController.navigate(R.id.show_map_fragment, bundle)
        }

        // The dialog title is the table type worked out from the feature's layer name.
        val featureTypeText = CaptureListFragmentHelper.getTableOfTypeOf(feature.layerName,
            FeatureRecyclerAdapterHelper(requireContext()))
        titleIdentify.text = featureTypeText

        // A null color throws NullPointerException and falls back to white; only that exception is
        // caught, so a hex string parseColor rejects would still throw.
        try {
            btnClrName.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(feature.color.hex)))
        } catch (e: NullPointerException) {
            btnClrName.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FFFFFF")))
        }
        // A missing Label or Cmt attribute shows as an empty field.
        txtLabelName.setText(feature.attributes["Label"]?.toString() ?: "")
        txtCommentName.setText(feature.attributes["Cmt"]?.toString() ?: "")

        // Guarded because setting a click listener makes a view clickable again, which would undo
        // the read-only state for OTHER layers.
        if (btnClrName.isClickable) {
            btnClrName.setOnClickListener() {
                val subBuilder = context?.let { it1 -> AlertDialog.Builder(it1) }
                val viewAdditionalInformation = View.inflate(context,
                    R.layout.dialog_waypoint_color, null)
                subBuilder?.setView(viewAdditionalInformation)
                val subDialog = subBuilder?.create()
                subDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                val gridView =
                    viewAdditionalInformation.findViewById<WaypointColorGridView>(R.id.gridView)
                // The grid offers the hex value of every GeopackageManager.Color entry, so fromHex
                // below always finds a match for a color picked here.
                gridView.setColors(GeopackageManager.Color.entries.map { it.hex }.toList())

                // Changes the feature's color only in memory; it is saved when confirm calls
                // update. The chosen color's code is also written to
                // AppSettings.instance.captureColor.
                gridView.setOnColorSelectedListener { colorHex ->
                    feature.color = GeopackageManager.Color.fromHex(colorHex)!!
                    btnClrName.setBackgroundTintList(
                        ColorStateList.valueOf(
                            Color.parseColor(
                                colorHex
                            )
                        )
                    )
                    AppSettings.instance.captureColor = GeopackageManager.Color.fromHex(colorHex)!!.code
                    subDialog?.dismiss()
                }

                viewAdditionalInformation.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
                    subDialog?.dismiss()
                }
                subDialog?.show()

            }
        }

        // Writes both text fields into the attributes and saves them with update. The list entry
        // is then replaced and only that row is refreshed.
        view.findViewById<MaterialButton>(R.id.btn_confirm_edit_waypoint).setOnClickListener {
            feature.attributes["Label"] = txtLabelName.text.toString()
            feature.attributes["Cmt"] = txtCommentName.text.toString()
            feature.update()

            // The new item is always unchecked, so a row that was selected loses its selection
            // after an edit.
            listFeature[position] = FeatureItem(feature, (feature.attributes["UID"].toString()).toInt(), isChecked = false)

            featureAdapter.notifyItemChanged(position)

            dialog?.dismiss()

        }

        view.findViewById<MaterialButton>(R.id.btn_cancel_edit_waypoint).setOnClickListener {
            dialog?.dismiss()
        }

        // Opens a second confirmation dialog; the feature is deleted only from its confirm button.
        view.findViewById<MaterialButton>(R.id.delete_waypoint).setOnClickListener {
                     val subBuilder = context?.let { it1 -> AlertDialog.Builder(it1) }
                        val viewAdditionalInformation = View.inflate(context,
                            R.layout.dialog_confirm_delete, null)
                        subBuilder?.setView(viewAdditionalInformation)
                        val subDialog = subBuilder?.create()
                        subDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                viewAdditionalInformation.findViewById<MaterialButton>(R.id.btn_confirm_delete)
                    .setOnClickListener {
                        // The entity is deleted first, then the row is removed from the adapter
                        // using the list size at that point, and finally both dialogs close.
                        EntityHandler.deleteEntityAt(position, listFeature, feature)
                        EntityHandler.removeEntityFromListAt(position, featureAdapter,
                            listFeature.size)
                        subDialog?.dismiss()
                        dialog?.dismiss()
                    }

                viewAdditionalInformation.findViewById<MaterialButton>(R.id.btn_cancel_delete)
                    .setOnClickListener {
                        subDialog?.dismiss()
                    }

                subDialog?.show()

        }

        dialog?.show()

    }

    /**
     * Receives the URIs from one picker result, possibly an empty list when the result carried
     * neither clipData nor data.
     */
    interface FileSelectionCallback {
        fun onFilesSelected(uris: List<Uri>)
    }




}
