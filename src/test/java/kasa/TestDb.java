/*
 * Builds a fresh H2 database in Oracle mode on each call and points the static KasaShare fields at
 * it and at new device objects, so code under test finds the shared state the start would prepare.
 * exec loads rows through KasaShare.connectionLocal, so open must run first.
 */
package kasa;

import java.util.concurrent.atomic.AtomicInteger;

import kasa.device.CustomerDisplay;
import kasa.device.FiskalPortos;
import kasa.device.TerminalSimulator;
import kasa.library.TngConnection;

/**
 * Fresh in-memory database with the program's schema for each call, set up as the start sets up
 * KasaShare: connection, default config, the device stand-ins and the cashier "admin" (when the
 * cashiers' table holds one).
 */
public class TestDb {

    /**
     * Numbers the database names, so every open gets an empty database even though
     * DB_CLOSE_DELAY=-1 keeps earlier ones alive for the JVM's lifetime.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    public static TngConnection open() throws Exception {
        TngConnection con = new TngConnection("jdbc:h2:mem:kasa" + counter.incrementAndGet() + ";MODE=Oracle;DB_CLOSE_DELAY=-1", "sa", "");
        Kasa.createSchema(con);
        KasaShare.connectionLocal = con;
        KasaShare.config = new KasaConfig();
        KasaShare.fiskal = new FiskalPortos("TEST");
        KasaShare.terminal = new TerminalSimulator();
        KasaShare.display = new CustomerDisplay();
        // A fresh schema has no cashier rows, so tests that need the cashier insert the row and
        // load it again.
        KasaShare.pokladnik = Pokladnik.loadByLogin(con, "admin");
        return con;
    }

    /** Runs one SQL statement with parameters, e.g. to load goods, prices and barcodes, and commits. */
    public static void exec(String sql, Object... params) throws Exception {
        TngConnection con = KasaShare.connectionLocal;
        try (java.sql.PreparedStatement st = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameter indexes count from 1, hence i + 1.
                st.setObject(i + 1, params[i]);
            }
            st.executeUpdate();
        }
        con.commit();
    }
}
