/*
 * Wraps one JDBC connection with autocommit off, so changes stay in one transaction until commit
 * or rollback. close logs errors instead of throwing them. queryObjects pairs execStatement with
 * close and returns only the first row.
 */
package kasa.library;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.UUID;

/**
 * Spojenie na databazu. Autocommit je vypnuty, transakciu potvrdzuje volajuci cez commit.
 */
public class TngConnection {

    private final Connection connection;

    public TngConnection(String url, String user, String password) throws SQLException {
        connection = DriverManager.getConnection(url, user, password);
        // Without this each statement would commit on its own, and rollback would have nothing to
        // undo.
        connection.setAutoCommit(false);
    }

    public Connection getConnection() {
        return connection;
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    /**
     * Vykona prikaz a vrati ho, vysledok sa cita cez getResultSet. Volajuci ho musi zatvorit.
     */
    public Statement execStatement(String sql) throws SQLException {
        Statement st = connection.createStatement();
        try {
            st.execute(sql);
            return st;
        } catch (SQLException e) {
            // On failure the statement is closed here because the caller never receives it.
            close(st);
            throw e;
        }
    }

    public ResultSet executeQuery(PreparedStatement st) throws SQLException {
        return st.executeQuery();
    }

    public int executeUpdate(PreparedStatement st) throws SQLException {
        return st.executeUpdate();
    }

    public void commit() throws SQLException {
        connection.commit();
    }

    public void rollback() throws SQLException {
        connection.rollback();
    }

    public void close(Statement st) {
        if (st == null) {
            return;
        }
        try {
            st.close();
        } catch (SQLException e) {
            // Errors from closing are logged and swallowed, so a close in a finally block cannot
            // hide the exception that got there.
            TngUtilities.exceptionLog(e);
        }
    }

    /**
     * Novy jedinecny kluc zaznamu.
     */
    public static String getNewXx() {
        // A UUID without dashes has 32 hex digits; the first 20, upper-cased, form the key, so it
        // is 20 characters from 0-9 and A-F.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 20).toUpperCase();
    }

    public static java.sql.Date getSqlDateOnly(Date date) {
        if (date == null) {
            return null;
        }
        // The round trip through LocalDate in the default time zone drops the time and gives that
        // day at local midnight.
        return java.sql.Date.valueOf(new java.sql.Date(date.getTime()).toLocalDate());
    }

    /**
     * Prvy stlpec prveho riadku, alebo null ak dotaz nevratil ziadny riadok.
     */
    public Object queryObject(String sql) throws SQLException {
        Object[] row = queryObjects(sql);
        return row == null ? null : row[0];
    }

    /**
     * Prvy riadok ako pole hodnot, alebo null ak dotaz nevratil ziadny riadok.
     */
    public Object[] queryObjects(String sql) throws SQLException {
        Statement st = null;
        try {
            st = execStatement(sql);
            ResultSet rs = st.getResultSet();
            if (!rs.next()) {
                return null;
            }
            Object[] row = new Object[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = rs.getObject(i + 1);
            }
            return row;
        } finally {
            // Closing the statement also closes its result set, whether or not a row was found.
            close(st);
        }
    }
}
