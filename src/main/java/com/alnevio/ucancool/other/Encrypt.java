/*
 * Hashes strings into MD5 hex names and enciphers byte arrays with AES in CBC mode. encrypt_data
 * puts a fresh random 16-byte IV in front of the enciphered body, and decrypt reads the IV back
 * from those first 16 bytes. The two therefore work only as a pair.
 */
package com.alnevio.ucancool.other;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

/**
 * MD5 names for cached files, and the app's data cipher for comic pages and thumbnails: AES/CBC
 * with a random IV written before the enciphered bytes.
 */
public class Encrypt {
	private static final byte[] KEY = "ucancool-comic-k".getBytes();

	public static String getMD5(String str) {
		try {
			// Encoding as UTF-8 before hashing gives the same name on every device. The result is
			// 32 lowercase hex characters, or an empty string if hashing fails.
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static byte[] StreamToBytes(InputStream is) throws IOException {
		try {
			// Reads to the end of the stream and closes it even when reading fails.
			return IOUtils.toByteArray(is);
		} finally {
			is.close();
		}
	}

	public static byte[] encrypt_data(byte[] data) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(data);
		// Example: 20 plain bytes pad to 32, giving 16 + 32 = 48 bytes out.
		byte[] out = Arrays.copyOf(iv, iv.length + body.length);
		System.arraycopy(body, 0, out, iv.length, body.length);
		return out;
	}

	public static byte[] decrypt(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(data, 0, 16));
		// Input shorter than 16 bytes fails. The rest must be a whole number of blocks with valid
		// padding under this key, or doFinal throws.
		return cipher.doFinal(data, 16, data.length - 16);
	}
}
