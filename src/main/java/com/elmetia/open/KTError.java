package com.elmetia.open;

/**
 * Why an SDK call failed: the server's error code (0 when the failure is the client's own) and a
 * text to show.
 */
public class KTError {

	/**
	 * HttpClient's refused calls use the negative codes -2 (not logged in) and -3 (SDK off).
	 */
	public int code;

	public String description;

	public KTError(int code, String description) {
		this.code = code;
		this.description = description;
	}

	/**
	 * An error raised on the client with no server code, e.g. a login the user cancelled; only
	 * the description is kept.
	 */
	public KTError(String domain, String reason, String description) {
		// domain and reason are dropped.
		this(0, description);
	}

	@Override
	public String toString() {
		return "KTError{code=" + code + ", description=" + description + "}";
	}
}
