/*
 * Supplies a logger that ignores every record: one shared stateless instance whose log method does
 * nothing, returned by a static factory.
 */
package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

public final class Loggers {

    private static final ILogger NULL_LOGGER = new ILogger() {

        @Override
        public void log(final int level, final String message, final Throwable cause, final Object... params) {
            // dropped
        }
    };

    private Loggers() {
    }

    /**
     * Returns a logger that drops every record.
     */
    public static ILogger createNullLogger() {
        // The same instance comes back on each call, since it holds no state.
        return NULL_LOGGER;
    }
}
