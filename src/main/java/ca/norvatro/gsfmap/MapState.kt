/*
 * Base for map modes that each own a bottom app bar. start shows that bar and the views anchored
 * to it, hides the three corner button containers, and raises the compass images and the scale bar
 * by 53 dp, storing that offset in gsfMapView.bottomInset. stop undoes each of these steps.
 * Margins are changed relative to their current value, so start and stop must alternate for the
 * layout to return to where it began.
 */
package ca.norvatro.gsfmap

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.allViews
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton

abstract class MapState(protected val gsfMapView: GsfMapView) {
    /**
     * Needle, border and background of the compass are shifted by the same amount so they stay
     * stacked.
     */
    private val _compassImageViews = arrayOf<ImageView>(
        gsfMapView.findViewById(R.id.imageview_north_arrow_needle),
        gsfMapView.findViewById(R.id.imageview_north_arrow_border),
        gsfMapView.findViewById(R.id.imageview_north_arrow_background)
    )

    /**
     * Supplied by each subclass; every show and hide step acts on this bar and on the views whose
     * anchorId matches its id.
     */
    protected abstract val _bottomAppBar: BottomAppBar

    open fun start() {
        showBottomAppBar()
    }

    open fun stop() {
        hideBottomAppBar()
    }

    protected fun showBottomAppBar() {
        _bottomAppBar.visibility = View.VISIBLE
        _bottomAppBar.performShow()
        getAnchoredViews(_bottomAppBar).forEach { if (it is FloatingActionButton) it.show() else it.visibility = View.VISIBLE }
        setBottomButtonsVisibility(View.GONE)

        val context = gsfMapView.context
        val offset = context.dpToPx(53F)

        _compassImageViews.forEach { (it.layoutParams as CoordinatorLayout.LayoutParams).bottomMargin += offset }

        gsfMapView.mapView.mapScaleBar.marginVertical += offset
        gsfMapView.mapView.mapScaleBar.redrawScaleBar()

        gsfMapView.bottomInset = offset
    }

    /**
     * Rounds to the nearest pixel: 53 dp at density 2.75 gives 145.75 + 0.5 = 146.25, truncated to
     * 146.
     */
    private fun Context.dpToPx(dp: Float): Int {
        val density = this.resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }

    private fun setBottomButtonsVisibility(visibility: Int) {
        gsfMapView.findViewById<View>(R.id.container_bottom_left).visibility = visibility
        gsfMapView.findViewById<View>(R.id.container_bottom_right_horizontal).visibility = visibility
        gsfMapView.findViewById<View>(R.id.container_bottom_right_vertical).visibility = visibility
    }

    protected fun hideBottomAppBar() {
        _bottomAppBar.visibility = View.GONE
        _bottomAppBar.performHide()
        getAnchoredViews(_bottomAppBar).forEach { if (it is FloatingActionButton) it.hide() else it.visibility = View.GONE }
        setBottomButtonsVisibility(View.VISIBLE)

        val context = gsfMapView.context
        val offset = context.dpToPx(53F)

        _compassImageViews.forEach { (it.layoutParams as CoordinatorLayout.LayoutParams).bottomMargin -= offset }

        gsfMapView.mapView.mapScaleBar.marginVertical -= offset
        gsfMapView.mapView.mapScaleBar.redrawScaleBar()


        gsfMapView.bottomInset = 0
    }

    /**
     * Walks every descendant of gsfMapView and keeps only views laid out in a CoordinatorLayout
     * that are anchored to the given view.
     */
    private fun getAnchoredViews(anchorView: View): Sequence<View> {
        return gsfMapView.allViews
            .filter { it.layoutParams is CoordinatorLayout.LayoutParams }
            .filter { (it.layoutParams as CoordinatorLayout.LayoutParams).anchorId == anchorView.id }
    }
}
