// Part of the stand-in for the Snowplow Android tracker, under the package names the app uses.
package transport;

public enum Protocol {
    HTTP, HTTPS
}
