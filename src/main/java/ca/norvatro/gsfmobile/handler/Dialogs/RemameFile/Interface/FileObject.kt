package ca.norvatro.gsfmobile.handler.Dialogs.RemameFile.Interface

/**
 * Implementations decide how a file view, widget or data item is handled.
 */
public interface FileObject {

    /**
     * Manage the manner a view/widget or data should behave
     */
    public fun manageFile()
}
