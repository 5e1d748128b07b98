/*
 * Passes each java.util.logging record's logger name, message and thrown error to
 * NativeLogger.instance, with the level converted by LogLevelMapper; flush and close do nothing.
 */
package logging

import java.util.logging.Handler
import java.util.logging.LogRecord

object LoggerBridgeHandler : Handler() {

    override fun publish(record: LogRecord) {
        NativeLogger.instance.log(
            record.loggerName,
            LogLevelMapper.toLevel(record),
            record.message,
            record.thrown
        )
    }

    override fun flush() {}

    override fun close() {}

}
