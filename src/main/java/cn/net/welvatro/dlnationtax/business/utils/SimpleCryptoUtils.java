/*
 * Hashes text with MD5 to lowercase hex, and encrypts or decrypts strings with AES-GCM under a key
 * derived from a password. encrypt draws a fresh random 12-byte IV, prepends it to the ciphertext
 * and its 128-bit tag, and hex-encodes the whole. decrypt reverses that layout, so both sides must
 * share the same IV length, tag length and key derivation.
 */
package cn.net.welvatro.dlnationtax.business.utils;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 简单加密工具类<br>
 * MD5摘要，以及以密码为密钥的AES/GCM加解密（密文为一行十六进制文本：IV在前，密文在后）
 */
public class SimpleCryptoUtils {

	private static final String CIPHER = "AES/GCM/NoPadding";

	private static final int IV_LENGTH = 12;

	private static final int TAG_LENGTH = 128;

	private static final String HEX = "0123456789abcdef";

	/**
	 * 取得文本的MD5摘要（小写十六进制）
	 * 
	 * @param text 文本
	 * @return 摘要，失败时返回null
	 */
	public static String MD5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Any failure, including a null text, yields null rather than an exception.
			return toHex(md.digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 加密
	 * 
	 * @param password 密码
	 * @param text 明文
	 * @return 十六进制密文（不含换行）
	 * @throws Exception
	 */
	public static String encrypt(String password, String text) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(password), new GCMParameterSpec(TAG_LENGTH, iv));
		byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
		// The output is the IV followed by the ciphertext with its tag, e.g. a 5-byte text gives
		// 12 + 5 + 16 = 33 bytes, or 66 hex characters.
		byte[] out = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
		return toHex(out);
	}

	/**
	 * 解密，密码错误或密文被改动时抛出异常
	 * 
	 * @param password 密码
	 * @param text 十六进制密文
	 * @return 明文
	 * @throws Exception
	 */
	public static String decrypt(String password, String text) throws Exception {
		byte[] data = toByte(text);
		Cipher cipher = Cipher.getInstance(CIPHER);
		// The first 12 bytes are taken as the IV and the rest as ciphertext plus tag; input
		// shorter than that makes the cipher calls throw.
		cipher.init(Cipher.DECRYPT_MODE, getKey(password), new GCMParameterSpec(TAG_LENGTH, data, 0, IV_LENGTH));
		byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		return new String(decrypted, "UTF-8");
	}

	/**
	 * 由密码生成密钥：SHA-256摘要的前16字节
	 */
	private static SecretKeySpec getKey(String password) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
		// Keeps the first 16 of the 32 digest bytes, giving an AES-128 key.
		return new SecretKeySpec(hash, 0, 16, "AES");
	}

	private static String toHex(byte[] buf) {
		StringBuilder sb = new StringBuilder(buf.length * 2);
		for (int i = 0; i < buf.length; i++) {
			// Each nibble is masked after the shift so that negative bytes still index 0 to 15,
			// e.g. byte -1 becomes "ff".
			sb.append(HEX.charAt((buf[i] >> 4) & 0x0f)).append(HEX.charAt(buf[i] & 0x0f));
		}
		return sb.toString();
	}

	private static byte[] toByte(String hex) {
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			// Reads two characters per byte; a trailing odd character is ignored.
			result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return result;
	}
}
