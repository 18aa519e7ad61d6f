/*
 * Exposes changeAutoPanStateFrom on the companion, callable without an instance.
 */
package ca.norvatro.gsfmobile.handler.MapHandler

class AutoPanStateHandler {
    companion object {
        fun changeAutoPanStateFrom(){

        }
    }
}
