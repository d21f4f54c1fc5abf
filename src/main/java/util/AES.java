package util;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the notes and passwords kept in the store, as Base64 text: AES-GCM with a random IV
 * ahead of the ciphertext, so the same text encrypts to a different value each time. encrypt then
 * decrypt gives back the original. null stays null. The key is the setting aes.key (16
 * characters), read at start; a store keeps the key its values were encrypted with. decrypt also
 * reads values kept in the earlier ECB form, and never throws: a value that was never encrypted,
 * such as older plain-text notes, is returned unchanged.
 */
public class AES {
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final String ECB_TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private static final int IV_LENGTH = 12;
	private static final byte[] KEY = System.getProperty("aes.key", "q7Ld2mXv9RkT4wNc").getBytes(StandardCharsets.UTF_8);
	private static final SecureRandom random = new SecureRandom();

	public static String encrypt(String value) {
		if(value == null)
			return null;
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
		} catch (Exception e) {
			System.out.println("encrypt failed:" + e.getMessage());
			return value;
		}
	}

	public static String decrypt(String value) {
		if(value == null || value.length() == 0)
			return value;
		try {
			byte[] encrypted = Base64.getDecoder().decode(value);
			byte[] decrypted;
			try {
				Cipher cipher = Cipher.getInstance(TRANSFORMATION);
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, encrypted, 0, IV_LENGTH));
				decrypted = cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH);
			} catch (Exception e) {
				// a value kept in the earlier ECB form
				Cipher cipher = Cipher.getInstance(ECB_TRANSFORMATION);
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
				decrypted = cipher.doFinal(encrypted);
			}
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
