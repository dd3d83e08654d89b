package com.kryptanium.net;

/**
 * Hears the end of a KTNetRequest, on the main thread. On success, result is the parsed success
 * object (or the response's data object) and error is null; on failure, result is null and error
 * describes the failure.
 */
public interface KTNetRequestListener {
	/**
	 * Exactly one of result and error is non-null, and success is true exactly when result is.
	 */
	void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error);
}
