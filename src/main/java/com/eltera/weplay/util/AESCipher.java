/*
 * Turns text into uppercase hex ciphertext under one AES key and back again. encrypt only ever
 * writes the prefixed CBC layout, while decrypt picks the layout from the length of what it is
 * given. getKey, toHex and toByte serve both directions.
 */
package com.eltera.weplay.util;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密解密，本地保存的账号、密码用它加密。
 * 密钥取 Config.aesKey（各界面存取同一张表，须用同一密钥），密文为十六进制字符串：
 * "1" + 随机IV + CBC密文，同一明文每次加密结果不同；无前缀（偶数位）的是早先的ECB密文，仍可解密。
 */
public class AESCipher {

	/**
	 * 加密
	 * @param seed 调用处的标记，密钥统一用 Config.aesKey
	 * @param cleartext 明文
	 */
	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
		// Example: a 3-byte text pads to one 16-byte block, so the result is 1 + 32 + 32 = 65
		// characters. The hex parts are always even, which keeps the total odd.
		return "1" + toHex(iv) + toHex(cipher.doFinal(cleartext.getBytes("UTF-8")));
	}

	/**
	 * 解密
	 * @param seed 调用处的标记，密钥统一用 Config.aesKey
	 * @param encrypted 十六进制密文
	 */
	public static String decrypt(String seed, String encrypted) throws Exception {
		// Hex of whole bytes always has even length, so only the leading 1 can make it odd.
		if (encrypted.length() % 2 == 1) {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(toByte(encrypted.substring(1, 33))));
			return new String(cipher.doFinal(toByte(encrypted.substring(33))), "UTF-8");
		}
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, getKey());
		return new String(cipher.doFinal(toByte(encrypted)), "UTF-8");
	}

	// 128位密钥：Config.aesKey 的MD5
	private static SecretKeySpec getKey() throws Exception {
		byte[] raw = MessageDigest.getInstance("MD5").digest(Config.aesKey.getBytes("UTF-8"));
		return new SecretKeySpec(raw, "AES");
	}

	private static String toHex(byte[] buf) {
		StringBuilder sb = new StringBuilder(buf.length * 2);
		for (byte b : buf) {
			// The mask stops negative bytes from sign-extending, so byte -1 becomes FF rather than
			// a longer string.
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] toByte(String hex) {
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}
}
