package ca.norvatro.gsfmobile.transfer;

/**
 * Provides notifications about receive events
 */
public interface ITransferReceiveCallback extends ITransferCallback {

    /**
     * Called once per file, after it is fully written and closed.
     */
    void onFileReceived(String filename);

}
