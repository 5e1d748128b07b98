// Stand-in for the AWS SDK for Android, Cognito Identity Provider (com.amazonaws:aws-android-sdk-cognitoidentityprovider).
// It records what it is given and sends nothing.
// A remembered device; the stand-in never remembers one (onSuccess gets null).
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

/**
 * The body is empty here. The SDK's class holds a device's key and attributes.
 */
public class CognitoDevice {
}
