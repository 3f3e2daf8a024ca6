package com.sydelix.lcm.sdk;

/**
 * An error the SDK reports to the game: its type, a code and a message. The code is the type's
 * own code, or the code the server answered with (for example 410 or 406 from the bank).
 */
public class LCMError {

	public enum ErrorType {
		/** the SDK could not be set up (settings, login controller) */
		AUTH_STORE_ACCOUNT_ERROR(1001, "initialization failed"),
		/** the session is used on another device */
		AUTH_SESSION_OCCUPIED(1002, "session occupied"),
		AUTH_CREDENTIAL_NO_GOOGLE_ACCOUNT(1003, "no google account"),
		AUTH_USER_FREEZE_TEMPORARY(1004, "user frozen temporarily"),
		AUTH_USER_FREEZE_PERMANENT(1005, "user frozen permanently"),
		/** a page of the platform could not be loaded */
		WEBVIEW_ERROR(1101, "page load error"),
		/** the server cannot be reached or answered with an HTTP error */
		NETWORK_ERROR(1102, "network error"),
		/** the server answered with an error */
		SERVER_ERROR(1103, "server error"),
		/** the bank answered with an error; the code is the bank's */
		BANK_ERROR(2001, "bank error"),
		BANK_PURCHASE_NO_GOOGLE_ACCOUNT(2002, "no google account"),
		BANK_PURCHASE_CANCEL(2003, "purchase cancelled"),
		/** the login's app info has no VC bundle list */
		BANK_VCBUNDLE_NOT_AVAILABLE(2004, "no vc bundles"),
		/** the real-name registration was not done */
		REAL_NAME_CANCEL(3001, "real name registration cancelled"),
		/** the real-name registration was not done, and the game may go on without it */
		REAL_NAME_CANCEL_AND_CAN_SKIP(3002, "real name registration cancelled, can skip");

		private final int mErrorCode;
		private final String mDefaultMsg;

		ErrorType(int errorCode, String defaultMsg) {
			mErrorCode = errorCode;
			mDefaultMsg = defaultMsg;
		}

		public int getErrorCode() {
			return mErrorCode;
		}

		String getDefaultMsg() {
			return mDefaultMsg;
		}
	}

	private final ErrorType mErrorType;
	private final int mErrorCode;
	private final String mErrorMsg;

	public LCMError(ErrorType errorType) {
		this(errorType, errorType.getErrorCode(), errorType.getDefaultMsg());
	}

	public LCMError(ErrorType errorType, String errorMsg) {
		this(errorType, errorType.getErrorCode(), errorMsg);
	}

	public LCMError(ErrorType errorType, int errorCode, String errorMsg) {
		mErrorType = errorType;
		mErrorCode = errorCode;
		mErrorMsg = errorMsg;
	}

	/**
	 * An error of the platform (a bank or social API answer, a web view error) as the given type,
	 * keeping the platform's code and description.
	 */
	public static LCMError fromPlatformError(ErrorType errorType, com.ralnevan.android.Error error) {
		if (error == null) {
			return new LCMError(errorType);
		}
		return new LCMError(errorType, error.getCode(), error.getDescription());
	}

	public ErrorType getErrorType() {
		return mErrorType;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMsg() {
		return mErrorMsg;
	}

	@Override
	public String toString() {
		return "LCMError{errorType=" + mErrorType + ", errorCode=" + mErrorCode + ", errorMsg="
				+ mErrorMsg + "}";
	}
}
