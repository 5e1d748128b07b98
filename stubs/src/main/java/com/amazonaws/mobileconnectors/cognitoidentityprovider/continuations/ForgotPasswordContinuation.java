// Stand-in for the AWS SDK for Android, Cognito Identity Provider (com.amazonaws:aws-android-sdk-cognitoidentityprovider).
// It records what it is given and sends nothing.
// Handed out once a reset code was "sent" (the stand-in CognitoUser records it instead of
// mailing it); the stand-in takes no code or new password back through it.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

/**
 * Unlike the SDK class, it has no setPassword, setVerificationCode or continueTask, so no reset
 * can be finished through it.
 */
public class ForgotPasswordContinuation {

    public ForgotPasswordContinuation() {
    }
}
