/*
 * Encrypts or decrypts a whole array with RC4 through the JCA Cipher API. Each call builds a fresh
 * key spec and cipher, so no keystream position carries over between calls.
 */
package NorviNix;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Rc4Cipher {
    public static byte[] encrypt(final byte[] data, final byte[] key) throws Exception {
        final SecretKeySpec spec = new SecretKeySpec(key, "RC4");
        final Cipher instance = Cipher.getInstance("RC4");
        // 1 is Cipher.ENCRYPT_MODE; decrypt passes 2, which is DECRYPT_MODE.
        instance.init(1, spec);
        return instance.doFinal(data);
    }

    public static byte[] decrypt(final byte[] data, final byte[] key) throws Exception {
        final SecretKeySpec spec = new SecretKeySpec(key, "RC4");
        final Cipher instance = Cipher.getInstance("RC4");
        instance.init(2, spec);
        return instance.doFinal(data);
    }
}
