// Stand-in for the AWS SDK for Android, Cognito Identity Provider (com.amazonaws:aws-android-sdk-cognitoidentityprovider).
// It records what it is given and sends nothing.
package com.amazonaws.services.cognitoidentityprovider.model;

public class SignUpResult {
    private Boolean userConfirmed;
    private CodeDeliveryDetailsType codeDeliveryDetails;
    private String userSub;

    public Boolean getUserConfirmed() {
        return userConfirmed;
    }

    public void setUserConfirmed(Boolean userConfirmed) {
        this.userConfirmed = userConfirmed;
    }

    public CodeDeliveryDetailsType getCodeDeliveryDetails() {
        return codeDeliveryDetails;
    }

    public void setCodeDeliveryDetails(CodeDeliveryDetailsType codeDeliveryDetails) {
        this.codeDeliveryDetails = codeDeliveryDetails;
    }

    /**
     * There is no getUserSub here, unlike the SDK model, so the sub can only be read back through
     * toString.
     */
    public void setUserSub(String userSub) {
        this.userSub = userSub;
    }

    @Override
    public String toString() {
        return "{UserConfirmed: " + userConfirmed + ",CodeDeliveryDetails: " + codeDeliveryDetails
                + ",UserSub: " + userSub + "}";
    }
}
