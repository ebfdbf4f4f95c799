package com.quanoria.logger;

/**
 * Receives the library's log records.
 */
public interface ILogger {

    /**
     * Logs a message.
     *
     * @param level   severity as the caller rates it (the client uses 0 to 3)
     * @param message message text
     * @param cause   exception behind the record, or null
     * @param params  values that go with the message
     */
    void log(int level, String message, Throwable cause, Object... params);
}
