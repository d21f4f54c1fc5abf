/*
 * Turns strings into Base64 AES ciphertext and back with one fixed key held in a static field.
 * Each call builds and initialises its own Cipher, so the two static methods share no mutable
 * state and can be called in any order or from several threads.
 */
package util;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the notes and passwords kept in the store, as Base64 text. The same text always
 * encrypts to the same value, and encrypt then decrypt gives back the original. null stays null.
 * decrypt never throws: a value that was never encrypted, such as older plain-text notes, is
 * returned unchanged.
 */
public class AES {
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private static final byte[] KEY = "q7Ld2mXv9RkT4wNc".getBytes(StandardCharsets.UTF_8);

	public static String encrypt(String value) {
		if(value == null)
			return null;
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(encrypted);
		} catch (Exception e) {
			// On any failure the message is printed and the plain input is returned unchanged.
			System.out.println("encrypt failed:" + e.getMessage());
			return value;
		}
	}

	public static String decrypt(String value) {
		// Empty input skips the cipher and comes back as is.
		if(value == null || value.length() == 0)
			return value;
		try {
			// Text that is not Base64, or whose decoded length is not a whole number of blocks,
			// throws here or at doFinal and reaches the catch below.
			byte[] encrypted = Base64.getDecoder().decode(value);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			byte[] decrypted = cipher.doFinal(encrypted);
			// Bytes that are not valid UTF-8 mean the value was not made by encrypt.
			return StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(decrypted)).toString();
		} catch (Exception e) {
			return value;
		}
	}
}
