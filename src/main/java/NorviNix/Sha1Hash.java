/*
 * Prf set to "SHA1"; the no-argument constructor passes a null key.
 */
package NorviNix;

public class Sha1Hash extends Prf {
	public Sha1Hash() throws CryptoException {
		this(null);
	}

	public Sha1Hash(byte[] aKey) throws CryptoException {
		super("SHA1", aKey);
	}
}
