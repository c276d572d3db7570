/*
 * Turns a string into AES-CBC cipher text prefixed with a fresh random IV and packs it as URL-safe
 * Base64 for a query parameter. The first 16 decoded bytes are the IV and the rest is the cipher
 * text. Because the IV changes on every call, the same id encrypts differently each time.
 */
package adtrack;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the ad id that goes to the tracker, so the id itself never shows in its logs.
 */
public class CryptoUtil {
	private static final byte[] KEY = "ohc-tracker-key1".getBytes(StandardCharsets.UTF_8);

	/**
	 * AES-128 in CBC mode with a random IV: the IV and the cipher text, URL-safe Base64 without
	 * padding or line breaks, so it can stand in a query string.
	 */
	public static String encryptAes(String plain) throws GeneralSecurityException {
		// 16 bytes, one AES block, which is the IV length CBC needs.
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
		// PKCS5 padding rounds up to whole blocks. An 8-byte id such as device-7 gives 16 bytes of
		// cipher text, so 32 bytes in all, or 43 Base64 characters without padding.
		byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
		return Base64.encodeToString(out, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}
}
