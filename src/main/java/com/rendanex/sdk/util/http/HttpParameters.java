/*
 * Keeps name/value pairs in the order added and joins them into one UTF-8 form string for
 * HttpAsyncRunner.
 */
package com.rendanex.sdk.util.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of one request, sent form-encoded in the order they are added.
 */
public class HttpParameters {

	private final List<String[]> _params = new ArrayList<String[]>();

	public void add(String name, String value) {
		// A null value becomes empty and encodes as "name=".
		_params.add(new String[] { name, value == null ? "" : value });
	}

	String encode() throws UnsupportedEncodingException {
		StringBuilder form = new StringBuilder();
		for (String[] param : _params) {
			if (form.length() > 0) {
				form.append('&');
			}
			// Both sides are URL-encoded, so ("a b", "x&y") gives a+b=x%26y.
			form.append(URLEncoder.encode(param[0], "UTF-8")).append('=').append(URLEncoder.encode(param[1], "UTF-8"));
		}
		return form.toString();
	}
}
