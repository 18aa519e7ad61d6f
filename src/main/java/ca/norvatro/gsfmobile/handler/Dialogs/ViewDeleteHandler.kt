package ca.norvatro.gsfmobile.handler.Dialogs

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.adapter.FeaturesRecyclerAdapter
import ca.norvatro.gsfmobile.dataClass.FeatureItem
import ca.norvatro.gsfmobile.handler.Lists.MapEntities.EntityHandler
import com.google.android.material.button.MaterialButton

/**
 * Builds the delete confirmation dialog and shows it as soon as it is constructed.
 */
class ViewDeleteHandler(
    context: Context?,
    private var featureList: ArrayList<FeatureItem>,
    private var featureAdapter: FeaturesRecyclerAdapter
) : ViewActions {

    private var deleteLayout = R.layout.dialog_confirm_delete
    override var view: View? = null
        private set
    private var dialogDelete: AlertDialog? = null

    /**
     * Show the delete confirmation box
     * @param context the calling activity context
     * @param featureList array list of features attached to a view
     */
    init {
        // Without a context there is no builder, so dialogDelete stays null and displayOverlay and
        // closeOverlay do nothing.
        val builder: AlertDialog.Builder? = context?.let { AlertDialog.Builder(it) }
        this.view = View.inflate(context, deleteLayout, null)
        builder?.setView(this.view)
        dialogDelete = builder?.create()
        // create() must run first so the dialog has a window to style.
        dialogDelete?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setViewActions(view)
        EntityHandler.getSelectedEntities(featureList) { it.feature }
        // With more than one selected feature, the plural message replaces the layout's default
        // text.
        if (EntityHandler.getSelectedEntities(featureList) { it.feature }.size > 1) {
            (this.view?.findViewById(R.id.delete_box_txt) as TextView?)?.text =
                context?.getString(R.string.sure_to_delete_items)
        }
        displayOverlay()
    }

    /**
     * Sets the confirm and cancel actions on the buttons of the given view
     *
     * @param view The layout reference attached to the dialog
     */
    override fun setViewActions(view: View?) {
        view?.findViewById<MaterialButton>(R.id.btn_confirm_delete)?.setOnClickListener {
            // Each position is read before deleteEntityWithGeoFeature runs. The adapter is then
            // given that index and the list size after the deletion.
            for (feature in EntityHandler.getSelectedEntities(featureList) { it.feature }) {
                val idx = EntityHandler.findEntityPositionInList(
                    featureList, feature
                )

                EntityHandler.deleteEntityWithGeoFeature(featureList, feature)
                EntityHandler.removeEntityFromListAt(
                    idx, featureAdapter, featureList.size
                )
            }
            // The dialog closes only after every selected feature has been handled.
            dialogDelete?.dismiss()
        }

        view?.findViewById<MaterialButton>(R.id.btn_cancel_delete)?.setOnClickListener {
            // Cancel only dismisses the dialog; nothing is deleted.
            closeOverlay()
        }
    }

    /**
     * &/or whatever display needs to be done ahead of manipulating the given view
     */
    override fun displayOverlay() {
        dialogDelete?.show()
    }

    /**
     * Should destroy/hide the overlay from the view stack once fulfilled
     */
    override fun closeOverlay() {
        dialogDelete?.dismiss()
    }
}
