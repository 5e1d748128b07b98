// Part of the stand-in for the Datadog SDK's privacy types (TrackingConsentProviderCallback),
// under the package name the app uses.
package app.privacy;

public interface TrackingConsentListener {
    void onConsentUpdated(TrackingConsent previousConsent, TrackingConsent newConsent);
}
