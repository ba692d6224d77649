package com.rendanex.sdk;

import android.util.Base64;
import android.util.Patterns;

public class JMFSDKUtil {

	public static boolean isEmailValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * The text of an SDK server's Base64 answer, or "" when the answer isn't Base64 (an error page,
	 * say), which then fails to parse as JSON like any unreadable answer.
	 */
	public static String decodeBase64(String base64) {
		try {
			return new String(Base64.decode(base64, Base64.DEFAULT));
		} catch (IllegalArgumentException e) {
			return "";
		}
	}
}
