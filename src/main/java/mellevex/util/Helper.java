/*
 * Routes the daemon's messages to the java.util.logging logger "mellevex" and offers small text
 * helpers: stack-trace rendering, array printing and escaping for SQL string literals.
 */
package mellevex.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * logging and text helpers shared by the daemon's classes
 */
public class Helper {
    private static final Logger m_logger = Logger.getLogger("mellevex");

    public static void DEBUG(String text) {
        m_logger.fine(text);
    }

    public static void ERRORLOG(String text) {
        m_logger.severe(text);
    }

    public static void ERRORLOG(String where, String text) {
        // The logger fills the {0} and {1} placeholders with where and text.
        m_logger.log(Level.SEVERE, "{0}: {1}", new Object[]{where, text});
    }

    /**
     * the throwable with its stack trace
     */
    public static String toString(Throwable th) {
        StringWriter sw = new StringWriter();
        // printStackTrace also writes the chain of causes.
        th.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static String throwable2String(Throwable th) {
        return toString(th);
    }

    public static String toString(String[] values) {
        return Arrays.toString(values);
    }

    /**
     * escapes the quote and the backslash for use inside a '...' literal
     */
    public static String sqlEncode(String text) {
        // For example, it's a\b becomes it''s a\\b; a null text throws NullPointerException.
        return text.replace("\\", "\\\\").replace("'", "''");
    }

    public static void defaultCatch(Throwable th) {
        ERRORLOG(toString(th));
    }
}
