// Stand-in for the AWS SDK for Android, Cognito Identity Provider (com.amazonaws:aws-android-sdk-cognitoidentityprovider).
// It records what it is given and sends nothing.
// Handed out for MFA codes; the stand-in never asks for one.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

/**
 * Has none of the SDK's setMfaCode or continueTask.
 */
public class MultiFactorAuthenticationContinuation {
    protected MultiFactorAuthenticationContinuation() {
    }
}
