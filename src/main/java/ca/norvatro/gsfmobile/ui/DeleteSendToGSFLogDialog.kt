/*
 * Shows a dialog that deletes exported files by extension, then asks for confirmation before
 * deleting them. onCreate keeps only the extensions from FilesHandler.filtersForSendActivity that
 * at least one file in the export folder has, and gives them to FilterListRecyclerAdapter. The
 * adapter reports each selection change through a callback, which stores it in selectedExtensions
 * and enables the delete button. The select-all checkbox and the delete handler both read that
 * stored selection. Confirming the deletion locks the controls, deletes the matching files, shows
 * a toast with the number removed and closes the dialog.
 */
package ca.norvatro.gsfmobile.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.adapter.FilterListRecyclerAdapter
import ca.norvatro.gsfmobile.handler.Lists.Files.FilesHandler
import com.google.android.material.button.MaterialButton
import java.io.File

class DeleteSendToGSFLogDialog(context: Context) : AlertDialog(context) {
  /**
   * The view is inflated at construction so that init can pass it to setView, and onCreate finds
   * every control inside this same view.
   */
  val _view = LayoutInflater.from(context).inflate(R.layout.dialog_delete_sendtogsflog, null)

  init {
    setView(_view)
  }

  override fun show() {
    super.show()
    // The window exists only after super.show(), so its background can be made transparent only at
    // this point, leaving just the inflated layout visible.
    window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val buttonDelete = _view.findViewById<MaterialButton>(R.id.btn_delete)
    val drawable = buttonDelete.icon
    val progressBar = _view.findViewById<ProgressBar>(R.id.delete_progress)
    val cancelButton = _view.findViewById<Button>(R.id.btn_cancel)
    cancelButton.setOnClickListener {
      dismiss()
    }

    val selectAllCheckBox = _view.findViewById<CheckBox>(R.id.select_all_checkbox)

    // Holds the adapter's latest selection and starts empty; both the select-all handler and the
    // delete handler read it.
    var selectedExtensions = setOf<String>()
    // The leading dot is removed so names compare with File.extension, for example ".csv" becomes
    // "csv".
    val filters = FilesHandler.filtersForSendActivity.map { it.removePrefix(".") }

    val files = File(StorageManager.exportEndPath).listFiles()!!
    // Only offer the extensions that at least one exported file actually has
    val filesForDeletion = filters.filter { tag -> files.any { it.extension.equals(tag, true) } }.sorted()

    // The adapter passes the whole current set each time, so the button is enabled whenever one or
    // more extensions are selected.
    val onFilterSelectionModified = { currentSelection: Set<String> ->
      buttonDelete.isEnabled = currentSelection.any()
      selectedExtensions = currentSelection
    }

    val recyclerAdapter = FilterListRecyclerAdapter(context, filesForDeletion, onFilterSelectionModified)
    recyclerAdapter.clearAllFilters()

    val layoutManager = LinearLayoutManager(context)
    layoutManager.orientation = RecyclerView.VERTICAL

    val recycler = _view.findViewById<RecyclerView>(R.id.filter_list)
    recycler.layoutManager = layoutManager
    recycler.adapter = recyclerAdapter

    recycler.addItemDecoration(DividerItemDecoration(recycler.context, DividerItemDecoration.VERTICAL))
    selectAllCheckBox.setOnClickListener {
      // The checkbox's own checked state is ignored, so the click toggles by count: with 3 offered
      // and 2 selected it selects all 3, and with 3 of 3 selected it clears them all.
      if (selectedExtensions.size < filesForDeletion.size) {
        recyclerAdapter.selectEveryFilter()
      }
      else {
        recyclerAdapter.clearAllFilters()
      }
    }

    // Matching ignores case, so "DATA.CSV" matches "csv"; it filters the listing taken when the
    // dialog was created, so the folder is not read again.
    buttonDelete.setOnClickListener { _ ->
      val filesToDelete = files.filter { f -> selectedExtensions.any { tag -> f.extension.equals(tag, true) } }

      val title = context.getString(R.string.supprimer_les_donn_es_envoy_es_gsflog)
      val builder = AlertDialog.Builder(context)
        .setTitle(title)

      val msg = context.getString(R.string.file_s_will_be_deleted_continue)
      // The message format is filled with the number of files that will be deleted.
      builder.setMessage(String.format(msg, filesToDelete.size))
        .setPositiveButton(context.getString(R.string.delete)) { _, _ ->
          buttonDelete.icon = context.getDrawable(R.drawable.empty_icon)
          // The button's icon is replaced by an empty one and the progress bar is shown in its
          // place.
          progressBar.visibility = View.VISIBLE

          // The buttons, the checkbox and every adapter row are disabled before the loop runs, so
          // the selection cannot change during deletion.
          buttonDelete.isEnabled = false
          cancelButton.isEnabled = false
          selectAllCheckBox.isEnabled = false
          recycler!!.isEnabled = false
          recyclerAdapter.setItemsDisabled()

          var deletedCount = 0
          for (f in filesToDelete) {
            Log.i("GSFMobile", "deleting ${f.name}")
            try {
              // Exceptions are swallowed, so one failing file never stops the rest, and the toast
              // counts only the files actually deleted.
              if (f.delete()) deletedCount++
            }
            catch (e: Exception) {
            }
          }

          val doneMsg = context.getString(R.string.x_fichier_s_ont_t_supprim_s)
          Toast.makeText(context, String.format(doneMsg, deletedCount), Toast.LENGTH_SHORT).show()

          // Closes this outer dialog, since the confirmation dialog closes itself once its button
          // handler returns.
          super@DeleteSendToGSFLogDialog.dismiss()
        }
        .setNegativeButton(context.getString(R.string.cancel), null)
        .show()
    }
  }
}
