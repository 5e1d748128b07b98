// Part of the stand-in for the Datadog SDK's privacy types (TrackingConsent), under the package
// name the app uses.
package app.privacy;

public enum TrackingConsent {
    GRANTED, NOT_GRANTED, PENDING
}
