// Stand-in for the AWS SDK for Android, Cognito Identity Provider (com.amazonaws:aws-android-sdk-cognitoidentityprovider).
// It records what it is given and sends nothing.
package com.amazonaws.services.cognitoidentityprovider.model;

public class CodeDeliveryDetailsType {
    private String destination;
    private String deliveryMedium;
    private String attributeName;

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getDeliveryMedium() {
        return deliveryMedium;
    }

    public void setDeliveryMedium(String deliveryMedium) {
        this.deliveryMedium = deliveryMedium;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    @Override
    public String toString() {
        return "{Destination: " + destination + ",DeliveryMedium: " + deliveryMedium
                + ",AttributeName: " + attributeName + "}";
    }
}
