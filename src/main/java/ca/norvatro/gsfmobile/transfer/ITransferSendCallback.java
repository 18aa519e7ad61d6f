package ca.norvatro.gsfmobile.transfer;

/**
 * Provides notifications about data sending events
 */
public interface ITransferSendCallback extends ITransferCallback {

    /**
     * Called with the name of each file that has been sent.
     */
    void onFileSent(String filename);

}
