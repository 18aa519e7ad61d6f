/*
 * Converts strings to and from Base64 text of a DES cipher output. The key is built from the UTF-8
 * bytes of cryptoPass. Both methods derive the key the same way, so the output of encodeString is
 * the expected input of decodeString.
 */
package ca.norvatro.gsfmobile

import android.annotation.SuppressLint
import android.util.Base64

import java.nio.charset.StandardCharsets
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

@Suppress("unused")
object Encryption {

	private const val cryptoPass = ""

	/**
	 * Encrypts a string
	 * @param value The string to encrypt
	 */
	@SuppressLint("DesAlgorithm")
	fun encodeString(value: String): String {

		// If any of the caught crypto exceptions occurs, it is printed and execution falls through
		// to return the input unchanged. The String return type therefore does not show whether
		// the text was encrypted.
		try {
			val encryptionData = cryptoPass.toByteArray(StandardCharsets.UTF_8)
			val spec = DESKeySpec(encryptionData)
			val key = SecretKeyFactory.getInstance("DES").generateSecret(spec)

			val text = value.toByteArray(StandardCharsets.UTF_8)

			val cipher = Cipher.getInstance("DES")
			cipher.init(Cipher.ENCRYPT_MODE, key)

			// Base64.DEFAULT inserts line breaks into long output; decodeString reads it back with
			// the same flag.
			return Base64.encodeToString(cipher.doFinal(text), Base64.DEFAULT)
		} catch (e: InvalidKeyException) {
			e.printStackTrace()
		} catch (e: NoSuchPaddingException) {
			e.printStackTrace()
		} catch (e: IllegalBlockSizeException) {
			e.printStackTrace()
		} catch (e: NoSuchAlgorithmException) {
			e.printStackTrace()
		} catch (e: InvalidKeySpecException) {
			e.printStackTrace()
		} catch (e: BadPaddingException) {
			e.printStackTrace()
		}

		return value
	}

	/**
	 * Decrypt a string
	 * @param value The string to decrypt
	 */
	@SuppressLint("DesAlgorithm")
	fun decodeString(value: String): String {
		// This method has no try, so key, Base64 or cipher failures, such as input that
		// encodeString did not produce, are thrown to the caller.
		val encryptionData = cryptoPass.toByteArray(StandardCharsets.UTF_8)
		val spec = DESKeySpec(encryptionData)
		val key = SecretKeyFactory.getInstance("DES").generateSecret(spec)

		// Decode base64 to get bytes
		val dec = Base64.decode(value, Base64.DEFAULT)

		// Decrypt
		val cipher = Cipher.getInstance("DES")
		cipher.init(Cipher.DECRYPT_MODE, key)
		val utf8 = cipher.doFinal(dec)

		// Decode using utf-8
		return String(utf8)
	}
}
