/*
 * Declares the three send destinations a selection dialog can report back.
 */
package ca.norvatro.gsfmobile.handler.Dialogs.SendDialog.Interface

/**
 * Callback methods implementation
 */
public interface ISendActions {
    public fun dataSendToCloud()
    public fun dataSendToGsfLog()
    public fun dataSendToGsfNavWindows()
}
