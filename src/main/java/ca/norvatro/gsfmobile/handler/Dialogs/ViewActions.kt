package ca.norvatro.gsfmobile.handler.Dialogs

import android.view.View

/**
 * Contract for handlers that attach listeners to a view and show or hide an overlay for it.
 */
interface ViewActions {

    /**
     * The view on which actions will be performed
     */
    val view: View?

    /**
     * Sets the listeners and their actions on the components of the given view
     */
    fun setViewActions(view: View?)

    /**
     * &/or whatever display needs to be done ahead of manipulating the given view
     */
    fun displayOverlay()

    /**
     * Should destroy/hide the overlay from the view stack once fulfilled
     */
    fun closeOverlay()
}
