package app.locale

/**
 * What a log handler reports after processing one entry: the entry's type and a message.
 */
data class LogResult(val type: String, val message: String)
