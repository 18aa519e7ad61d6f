/*
 * Shows a capture length, given in metres, on the fragment's capture info label. The text is built
 * in metric or imperial units according to AppSettings and is written from a coroutine launched on
 * the main dispatcher.
 */
package ca.norvatro.gsfmobile.ui

import ca.norvatro.gsfmobile.settings.AppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CaptureLengthLauncher(private val fragment: MapFragment, private val lenghtInMeters: Double) {
    fun start(scope: CoroutineScope) {
        // The label is updated on the main thread
        scope.launch(Dispatchers.Main) {
            fragment.lblCaptureInfo.text = if (AppSettings.instance.displayUnit == AppSettings.DisplayUnits.Metric) { // METRIC
                // The check is strictly above 1000, so exactly 1000 m prints "1000.00 m" and 1500
                // m prints "1.50 km".
                if (lenghtInMeters > 1000.00) {
                    val length = lenghtInMeters.div(1000)
                    "%.2f".format(length) + " km"
                } else {
                    "%.2f".format(lenghtInMeters) + " m"
                }
            } else {
                // For example, 1700 m becomes 5577.43 ft, which is over 5280, so it shows "1.06
                // mi".
                val lenghtInFeet = lenghtInMeters.times(3.28084)
                if (lenghtInFeet > 5280) {
                    val length = lenghtInFeet.div(5280)
                    "%.2f".format(length) + " mi"
                } else {
                    "%.2f".format(lenghtInFeet) + "'"
                }
            }
        }
    }
}
