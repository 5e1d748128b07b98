/*
 * Holds two fixed int constants, firstId and secondId.
 */
package app.resources;

public final class IntResourcesB {
    public static final int firstId = 2131099775;

    public static final int secondId = 2131099776;
}
