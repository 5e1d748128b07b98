// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-android-sdk).
// It records what it is given and sends nothing.
package com.facebook;

import java.net.HttpURLConnection;

public final class FacebookRequestError {

    public static final int INVALID_ERROR_CODE = -1;

    private final int errorCode;
    private final String errorType;
    private final String errorMessage;
    private final FacebookException exception;

    public FacebookRequestError(int errorCode, String errorType, String errorMessage) {
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
        // A plain FacebookException here, where the SDK builds a FacebookServiceException that
        // links back to this error.
        this.exception = new FacebookException(errorMessage);
    }

    /** An error for a request that got no answer: the exception says why. */
    public FacebookRequestError(HttpURLConnection connection, Exception exception) {
        this.errorCode = INVALID_ERROR_CODE;
        this.errorType = null;
        this.errorMessage = null;
        this.exception = exception instanceof FacebookException
                ? (FacebookException) exception : new FacebookException(exception);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage != null ? errorMessage : exception.getLocalizedMessage();
    }

    public FacebookException getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "{HttpStatus: -1, errorCode: " + errorCode + ", errorType: " + errorType
                + ", errorMessage: " + getErrorMessage() + "}";
    }
}
