package com.rendanex.sdk.util.http;

import java.io.IOException;

/**
 * Skeleton for an asynchronous listener which waits for a http request, which
 * might throw an exception or finish completely and return their response.
 */

public interface HttpRequestListener {

	void onComplete(final String response);

	/**
	 * Called when the request fails with an I/O error.
	 */
	void onIOException(final IOException e);
}
