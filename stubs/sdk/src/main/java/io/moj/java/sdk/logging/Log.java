// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/**
 * Static log front end. Each message goes to every appended Logger; a console logger that prints
 * INFO and above to System.err is there from the start.
 */
public final class Log {

    /** A destination for log messages. */
    public interface Logger {
        /** tr is null when no exception goes with the message. */
        void log(Level level, String tag, String msg, Throwable tr);
    }

    private static final List<Logger> LOGGERS = new CopyOnWriteArrayList<>();

    static {
        LOGGERS.add(new Logger() {
            @Override
            public void log(Level level, String tag, String msg, Throwable tr) {
                if (level.intValue() < Level.INFO.intValue()) return;
                StringBuilder line = new StringBuilder()
                        .append(level.getName()).append(' ').append(tag).append(": ").append(msg);
                if (tr != null) {
                    StringWriter trace = new StringWriter();
                    tr.printStackTrace(new PrintWriter(trace));
                    line.append('\n').append(trace);
                }
                System.err.println(line);
            }
        });
    }

    private Log() {
    }

    public static void append(Logger logger) {
        if (logger != null) LOGGERS.add(logger);
    }

    public static void v(String tag, String msg) {
        log(Level.FINEST, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        log(Level.FINE, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        log(Level.INFO, tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        log(Level.INFO, tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        log(Level.WARNING, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        log(Level.WARNING, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        log(Level.SEVERE, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(Level.SEVERE, tag, msg, tr);
    }

    private static void log(Level level, String tag, String msg, Throwable tr) {
        for (Logger logger : LOGGERS) {
            try {
                logger.log(level, tag, msg, tr);
            } catch (RuntimeException ignored) {
                // one failing logger must not stop the others or the caller
            }
        }
    }
}
