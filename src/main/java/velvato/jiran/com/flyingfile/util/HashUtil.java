/*
 * Lazily created shared instance that hashes a string's UTF-8 bytes with SHA-256 and returns them
 * as 64 lowercase hex characters, or null when any step throws.
 */
package velvato.jiran.com.flyingfile.util;

import java.security.MessageDigest;

public class HashUtil {

	private static HashUtil instance = null;

	public static HashUtil getInstance() {
		if (instance == null) {
			instance = new HashUtil();
		}
		return instance;
	}

	/**
	 * SHA-256 해시 (소문자 16진수 문자열, 실패하면 null)
	 */
	public String SHA256(String str) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(str.getBytes("UTF-8"));

			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < hash.length; i++) {
				// Adding 0x100 forces three hex digits so substring(1) keeps a zero-padded pair;
				// byte 0x0a gives "10a", then "0a".
				sb.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
