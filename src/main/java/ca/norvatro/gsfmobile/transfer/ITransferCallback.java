package ca.norvatro.gsfmobile.transfer;

/**
 * Defines callback methods used in data transfer operations.
 * Any activity or object participating in a data transfer operation must implement the relevant
 * callback interface in the derived class.
 */
public interface ITransferCallback {

    void showStatus(String message);
    /**
     * When cancel is true, implementations also end the transfer and reset their screen.
     */
    void onError(String message, Boolean cancel);
    void onFinish();
    void onCancelled();

}
