// Stand-in for the AWS SDK for Android, Cognito Identity Provider (com.amazonaws:aws-android-sdk-cognitoidentityprovider).
// It records what it is given and sends nothing.
// Handed out once a reset code was "sent" (the stand-in CognitoUser records it instead of
// mailing it); made by that CognitoUser, which supplies the local check of code and password.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public abstract class ForgotPasswordContinuation {

    private String password;
    private String verificationCode;

    protected ForgotPasswordContinuation() {
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    /** Sets the new password if the code matches (the handler hears the outcome). */
    public void continueTask() {
        confirm(verificationCode, password);
    }

    protected abstract void confirm(String verificationCode, String password);
}
