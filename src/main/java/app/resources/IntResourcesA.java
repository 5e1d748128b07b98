/*
 * Holds two fixed int constants, firstId and secondId.
 */
package app.resources;

public final class IntResourcesA {
    public static final int firstId = 2130903090;

    public static final int secondId = 2130903832;
}
