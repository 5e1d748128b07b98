// Part of the stand-in for the Snowplow Android tracker, under the package names the app uses.
package tracker;

public enum Platform {
    Web, Mobile, Desktop, ServerSideApp, General, ConnectedTV, InternetOfThings
}
