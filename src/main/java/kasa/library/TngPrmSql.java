/*
 * Reads and writes string parameters in table TN_PRM, with the key in column xx and the value in
 * valstr, through a TngConnection. Single values are read with a query and written with a MERGE
 * that inserts or updates, and booleans are stored as "T" or "F". A TngPrmTree is refilled from
 * every key that starts with its path. saveWithCommit writes the tree's on-path entries through
 * one reused prepared statement, optionally deletes stale rows, then commits. Each method closes
 * its statements in finally.
 */
package kasa.library;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

public class TngPrmSql {

    public static String load(TngConnection connection, String key) throws Exception {
        PreparedStatement st = null;
        try {
            st = connection.prepareStatement("SELECT valstr FROM TN_PRM WHERE xx=?");
            st.setString(1, key);
            ResultSet rs = connection.executeQuery(st);
            // A missing key yields null; the boolean overload treats null the same as an empty
            // value.
            if (!rs.next()) {
                return null;
            }
            return rs.getString(1);
        } finally {
            connection.close(st);
        }
    }

    public static boolean load(TngConnection connection, String key, boolean defaultValue) throws Exception {
        String value = load(connection, key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        // Only the first character counts, so "TRUE" gives true and "Yes" falls back to
        // defaultValue.
        if (value.charAt(0) == 'T') {
            return true;
        }
        if (value.charAt(0) == 'F') {
            return false;
        }
        return defaultValue;
    }

    public static void save(TngConnection connection, String key, String value) throws Exception {
        PreparedStatement st = null;
        try {
            st = prepareToSave(connection);
            savePrepared(connection, st, key, value);
        } finally {
            connection.close(st);
        }
    }

    public static void save(TngConnection connection, String key, boolean value) throws Exception {
        save(connection, key, value ? "T" : "F");
    }

    public static PreparedStatement prepareToSave(TngConnection connection) throws Exception {
        String sql;
        // The UPDATE branch runs only when the value really changes, so xc and the audit columns
        // stay untouched on a no-op save. NVL maps null to a sentinel so that null compared with
        // null counts as equal: a stored null saved again as null updates nothing.
        sql = "MERGE INTO TN_PRM USING DUAL ON (TN_PRM.xx=?)\n"
                + "WHEN MATCHED THEN UPDATE SET valstr=?,xuo=USER,xud=SYSDATE,xc=xc+1 WHERE NVL(valstr,' #NULL# ')<>NVL(?,' #NULL# ')\n"
                + "WHEN NOT MATCHED THEN INSERT(xx,valstr,xio,xid,xc) VALUES(?,?,USER,SYSDATE,1)";
        return connection.prepareStatement(sql);
    }

    public static void savePrepared(TngConnection connection, PreparedStatement st, String key, String value) throws Exception {
        // Placeholders must be bound in statement order: key for ON, value for SET and for the
        // change test, then key and value for the INSERT.
        st.setString(1, key);
        st.setString(2, value);
        st.setString(3, value);
        st.setString(4, key);
        st.setString(5, value);
        connection.executeUpdate(st);
    }

    /**
     * Vycisti strom a nacita do neho vsetky parametre, ktorych nazov zacina
     * cestou stromu.
     */
    public static void load(TngConnection connection, TngPrmTree tree) throws Exception {
        Statement st = null;
        try {
            // The tree is cleared first, so keys absent from the table do not survive, even when
            // the query returns no rows.
            tree.clear();

            // ORDER BY xx hands keys to setFullNameValue in sorted order.
            st = connection.execStatement("SELECT xx,valstr FROM tn_prm WHERE " + Filter.startsWith("xx", tree.getPath()) + " ORDER BY xx");
            ResultSet rs = st.getResultSet();
            while (rs.next()) {
                String key = rs.getString(1);
                String value = rs.getString(2);
                tree.setFullNameValue(key, value);
            }
        } finally {
            connection.close(st);
        }
    }

    /**
     * Ulozi parametre stromu lezace na jeho ceste, pripadne zmaze nepouzite
     * parametre, a potvrdi transakciu. Pri chybe po ulozeni urobi rollback.
     */
    public static void saveWithCommit(TngConnection connection, TngPrmTree tree, boolean deleteUnused) throws Exception {
        boolean rollback = false;
        PreparedStatement st = null;
        try {
            st = prepareToSave(connection);
            for (Map.Entry<String, String> me : tree.getMap().entrySet()) {
                String key = me.getKey();
                // Entries the tree holds outside its own path are neither written nor counted.
                if (!tree.isFullNameOnPath(key)) {
                    continue;
                }
                String value = me.getValue();
                savePrepared(connection, st, key, value);
                // The flag is raised once a row has been written, so a failure in any later write
                // or in deleteUnused rolls those writes back.
                rollback = true;
            }
            // Nulling st after closing keeps the finally block from closing it a second time.
            connection.close(st);
            st = null;

            if (deleteUnused) {
                deleteUnused(connection, tree);
            }
            // The flag is cleared before commit, so if commit itself throws, no rollback is
            // issued.
            rollback = false;
            connection.commit();

        } finally {
            if (rollback) {
                connection.rollback();
            }
            connection.close(st);
        }
    }

    // zmaze parametre na ceste stromu, ktore v strome neexistuju
    private static void deleteUnused(TngConnection connection, TngPrmTree tree) throws Exception {
        Statement st = null;
        PreparedStatement stDelete = null;
        try {
            // The DELETE is prepared once and re-bound for each stale key found by the scan below.
            stDelete = connection.prepareStatement("DELETE FROM tn_prm WHERE xx=?");
            st = connection.execStatement("SELECT xx FROM tn_prm WHERE " + Filter.startsWith("xx", tree.getPath()));
            ResultSet rs = st.getResultSet();
            while (rs.next()) {
                String key = rs.getString(1);
                // Only keys under the tree's path are scanned, and a row is deleted when the tree
                // reports that key as missing.
                if (!tree.existsFullNameGlobal(key)) {
                    stDelete.setString(1, key);
                    connection.executeUpdate(stDelete);
                }
            }
        } finally {
            connection.close(stDelete);
            connection.close(st);
        }
    }

}
