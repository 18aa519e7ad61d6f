/*
 * Refuses Kerberos token requests: rejectKerberosToken logs through the listener and then always
 * throws CryptoException2 with code 0, ignoring every other argument.
 */
package NorviNix;

abstract class KerberosAuthHelper {
	public static void rejectKerberosToken(KerberosAuthHelper listener, String targetHost, String targetService,
			String endPoint, String targetHostName, String interactionData, String username, String password,
			boolean useNativeCredentials) {
		listener.log("Do not support get Kerberos authentication token.");
		throw new CryptoException2(0, "Do not support get Kerberos authentication token.");
	}

	public abstract void log(String message);
}
