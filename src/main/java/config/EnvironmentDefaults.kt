/*
 * Holds the fallback environment code under two names that always stay equal, because one is
 * defined as the other.
 */
package config

/**
 * The server environment used while the Speakeasy setting clientapi_env is unset: 0 production,
 * 1 staging, 2 development, 3 QA, 4 pilot, 5 development IRL, 6 development on this machine.
 */
object EnvironmentDefaults {
    const val DEFAULT = 0

    /** The same default under the name the Speakeasy screen uses. */
    const val DEFAULT_ENV = DEFAULT
}
