// Stand-in for the AWS SDK for Android, Cognito Identity Provider (com.amazonaws:aws-android-sdk-cognitoidentityprovider).
// It records what it is given and sends nothing.
// Where a confirmation code went; the stand-in sends no code, so it never gives one out.
package com.amazonaws.services.cognitoidentityprovider.model;

/**
 * Has none of the SDK model's fields (destination, delivery medium, attribute name).
 */
public class CodeDeliveryDetailsType {
}
