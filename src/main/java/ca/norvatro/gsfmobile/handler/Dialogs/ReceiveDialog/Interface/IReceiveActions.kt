/*
 * Callbacks that the receive-source dialog calls, one for each source button.
 */
package ca.norvatro.gsfmobile.handler.Dialogs.ReceiveDialog.Interface

interface IReceiveActions {
    fun dataReceiveGsfLog()
    fun dataReceiveGsfMobile()
    fun dataReceiveCloud()
    fun dataReceiveWindows()
}
