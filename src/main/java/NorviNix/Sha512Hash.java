/*
 * Prf set to "SHA512"; the no-argument constructor passes a null key.
 */
package NorviNix;

public class Sha512Hash extends Prf {
	public Sha512Hash() throws CryptoException {
		this(null);
	}

	public Sha512Hash(byte[] key) throws CryptoException {
		super("SHA512", key);
	}
}
