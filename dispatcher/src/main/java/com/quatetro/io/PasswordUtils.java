package com.quatetro.io;

/**
 * Password and user ID checks, and the password cipher of S_AUTHENTIFY_UC10_USER.
 * <p>
 * Cipher: each character of the password alphabet
 * <code>ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+;/'!(,)&gt;&lt;=$_</code> is replaced by the one
 * {@value #SHIFT} places further in that alphabet, wrapping round at its end (so "A" becomes "R"
 * and "_" becomes "Q"); any other character, e.g. a blank, is kept. The ciphered text thus has the
 * length of the password, and {@link #decipher(String)} undoes it.
 */
public final class PasswordUtils {

	/** The characters allowed in a password, in cipher order. */
	private static final String PASSWORD_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+;/'!(,)><=$_";

	private static final int SHIFT = 17;

	private PasswordUtils() {
	}

	/**
	 * @return the ciphered password, or null for null
	 */
	public static String cipher(String password) {
		return shift(password, SHIFT);
	}

	/**
	 * @return the password that {@link #cipher(String)} turned into the given text, or null for null
	 */
	public static String decipher(String ciphered) {
		return shift(ciphered, PASSWORD_CHARS.length() - SHIFT);
	}

	/**
	 * @return true if every character is a capital letter, a digit or one of
	 *         <code>-+;/'!(,)&gt;&lt;=$_</code>; false for null. The length is checked by the callers.
	 */
	public static boolean isValidPassword(String password) {
		return consistsOf(password, PASSWORD_CHARS);
	}

	/**
	 * @return true if every character is a capital letter or a digit; false for null. The length
	 *         is checked by the callers.
	 */
	public static boolean isValidUserId(String userId) {
		return consistsOf(userId, PASSWORD_CHARS.substring(0, 36));
	}

	private static boolean consistsOf(String s, String chars) {
		if (s == null) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (chars.indexOf(s.charAt(i)) < 0) {
				return false;
			}
		}
		return true;
	}

	private static String shift(String s, int shift) {
		if (s == null) {
			return null;
		}
		int n = PASSWORD_CHARS.length();
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int index = PASSWORD_CHARS.indexOf(chars[i]);
			if (index >= 0) {
				chars[i] = PASSWORD_CHARS.charAt((index + shift) % n);
			}
		}
		return new String(chars);
	}
}
