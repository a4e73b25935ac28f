package com.t268.app.feelingrecord.util;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Text cipher for the stored keys, the image-font slot counter and the encrypted backup lines.
 * AES-GCM keyed by the SHA-256 of the key. The nonce is an HMAC of the text, so the same key and
 * text always give the same result (hasKey compares a stored key with a freshly made one). The
 * result is hex, one printable line; a wrong key or altered text fails the tag check and throws.
 */
public class KeyCrypto {
	private static final int NONCE_LENGTH = 12;
	private static final int TAG_BITS = 128;

	public static String encrypt(String key, String text) throws Exception {
		byte[] plain = text.getBytes("UTF-8");
		byte[] digest = digest(key);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(digest, 16, 16, "HmacSHA256"));
		byte[] nonce = Arrays.copyOf(mac.doFinal(plain), NONCE_LENGTH);
		byte[] sealed = cipher(Cipher.ENCRYPT_MODE, digest, nonce).doFinal(plain);

		StringBuilder sb = new StringBuilder();
		for (byte b : nonce) {
			sb.append(String.format("%02x", b));
		}
		for (byte b : sealed) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	public static String decrypt(String key, String text) throws Exception {
		byte[] data = new byte[text.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
		}
		byte[] nonce = Arrays.copyOf(data, NONCE_LENGTH);
		byte[] plain = cipher(Cipher.DECRYPT_MODE, digest(key), nonce).doFinal(data, NONCE_LENGTH,
				data.length - NONCE_LENGTH);
		return new String(plain, "UTF-8");
	}

	private static byte[] digest(String key) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
	}

	private static Cipher cipher(int mode, byte[] digest, byte[] nonce) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
		return cipher;
	}
}
