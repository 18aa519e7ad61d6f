// Stand-in for the SFTP component's TorriNorException: an engine error (code and message) raised to callers.
package torrinor;

import NorviNix.aQ;

public class TorriNorException extends Exception {
	private final int code;

	public TorriNorException(aQ cause) {
		super(cause.getMessage(), cause);
		this.code = cause.a();
	}

	public TorriNorException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
