// Stand-in for the SFTP component's internal error type (NorviNix.aQ): an error code and a message.
package NorviNix;

public class aQ extends Exception {
	private final int code;

	public aQ(int code, String message) {
		super(message);
		this.code = code;
	}

	public aQ(Throwable cause, int code, String message) {
		super(message, cause);
		this.code = code;
	}

	/** The error code. */
	public int a() {
		return code;
	}
}
