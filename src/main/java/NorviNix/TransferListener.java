package NorviNix;

/**
 * <p>Listener for status, data and file events.</p>
*/
public interface TransferListener {
	/**
	 * The code is numeric and comes with two text values describing the status.
	 */
	void onStatus(int code, String sl, String contents);

	void onDataChunk(byte[] hndl, String reqPath, String path, String data, int start, int len);

	void onFileEvent(byte[] hndl, String reqPath, String path, String data, boolean expectFile);
}
