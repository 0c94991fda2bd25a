/*
 * Reads settings from process environment variables and keeps one JDBC connection, opened from
 * DBURL on first use and shared by every caller.
 */
package mellevex.imsession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * the program's settings, taken from the process environment, and its database connection
 */
public class IMEnv {
    private static Connection m_db;

    public static String getEnv(String name) {
        return System.getenv(name);
    }

    /**
     * the program's database connection (setting DBURL), opened on first use
     */
    public static synchronized Connection getDB() throws SQLException {
        // The class lock lets only one of several concurrent first calls open the connection;
        // after that the same object is always returned.
        if (m_db == null) {
            m_db = DriverManager.getConnection(getEnv("DBURL"));
        }
        return m_db;
    }
}
