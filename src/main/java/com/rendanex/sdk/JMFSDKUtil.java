package com.rendanex.sdk;

import android.util.Patterns;

public class JMFSDKUtil {

	public static boolean isEmailValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
