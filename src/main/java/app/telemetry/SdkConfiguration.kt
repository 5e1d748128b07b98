/*
 * Configuration built from context, environment, service name and tracking consent; handed to
 * onConfigured.
 */
package app.telemetry

import android.content.Context
import app.privacy.TrackingConsent

class SdkConfiguration(context: Context, envName: String, serviceName: String, trackingConsent: TrackingConsent) {}
