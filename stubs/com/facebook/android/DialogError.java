// Stand-in for the old Facebook Android SDK's DialogError: the sign-in dialog could not be shown or
// failed. Part of the Facebook sign-in service stand-in; not rebuilt.
package com.facebook.android;

public class DialogError extends Throwable {
	private final int mErrorCode;

	public DialogError(String message, int errorCode) {
		super(message);
		mErrorCode = errorCode;
	}

	@Override
	public String toString() {
		return "DialogError(" + mErrorCode + "): " + getMessage();
	}
}
