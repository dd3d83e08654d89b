package com.kryptanium.plugin;

/**
 * Why a plug-in action failed. Codes: 11001 the service's app is not installed, 11002 no plug-in
 * of that name or it cannot do that action, 11005 sharing failed, 11008 cancelled, 11009 the
 * sign-in failed.
 */
public class KTPluginError {
	public static final int APP_NOT_INSTALLED = 11001;
	/**
	 * Also recorded by KTPluginExecutor, with the exception's text, for a plug-in class that could
	 * not be made.
	 */
	public static final int UNKNOWN_PLUGIN = 11002;
	public static final int SHARE_FAILED = 11005;
	public static final int CANCELLED = 11008;
	public static final int AUTH_FAILED = 11009;

	/**
	 * Callers branch on these values, so each constant must stay as it is.
	 */
	public int code;
	public String description;

	public KTPluginError(int code, String description) {
		this.code = code;
		this.description = description;
	}

	@Override
	public String toString() {
		return "KTPluginError{" + code + ", " + description + "}";
	}
}
