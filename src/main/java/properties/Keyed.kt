package properties

/**
 * Something identified by a key; see Labeled.
 */
interface Keyed
