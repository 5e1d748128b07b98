// Stand-in for the AWS SDK for Android, Cognito Identity Provider (com.amazonaws:aws-android-sdk-cognitoidentityprovider).
// It records what it is given and sends nothing.
// Made by the stand-in CognitoUser, which supplies the local check of the details.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public abstract class AuthenticationContinuation {

    private AuthenticationDetails authenticationDetails;

    protected AuthenticationContinuation() {
    }

    public void setAuthenticationDetails(AuthenticationDetails authenticationDetails) {
        this.authenticationDetails = authenticationDetails;
    }

    /** Signs in with the details set (the handler hears the outcome). */
    public void continueTask() {
        authenticate(authenticationDetails);
    }

    protected abstract void authenticate(AuthenticationDetails authenticationDetails);
}
