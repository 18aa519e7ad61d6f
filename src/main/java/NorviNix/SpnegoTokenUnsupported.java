/*
 * Refuses to build an authentication token: notes the refusal in the buffer when one is given,
 * then always throws CryptoException2 with code 0.
 */
package NorviNix;

class SpnegoTokenUnsupported {
	public static byte[] buildToken(String username, String password,  String host, String realm, String KDCHost, String KDCDomain, String sPNEGO_OID, boolean isFoutputEnabled, StringBuffer privateFout) 
	{
		// Appended before the throw, so callers catching the exception still find the message.
		if((privateFout != null)) {
			privateFout.append("Do not support get SPNEGO/Kerberos authentication token.").append("\r\n");
		}
		throw new CryptoException2(0, "Do not support get SPNEGO/Kerberos authentication token.");
	}
}
