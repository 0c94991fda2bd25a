package com.erad.pacs.store;

import mellevex.imsession.IMEnv;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for the program's database connector: each statement gets a new JDBC connection made
 * from the setting DBURL.
 */
public class BasicDbConnector {

    public static SmartPreparedStatement getNonCachedSps(String sql) throws SQLException {
        Connection connection = DriverManager.getConnection(IMEnv.getEnv("DBURL"));
        return new SmartPreparedStatement(connection, connection.prepareStatement(sql));
    }
}
