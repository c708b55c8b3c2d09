/*
 * Checks the program's start and command line end to end. One test fills a named in-memory
 * database, lets Kasa.start read the settings and checks the shared KasaShare state, Coop flags
 * and language error it leaves behind. Another runs the mobil and solo commands on a fresh TestDb
 * database while a TestGui thread answers the dialogs. A third starts a child JVM with a wrong
 * command. Static state changed by the start is restored after each test.
 */
package kasa;

import static kasa.TestGui.answer;
import static kasa.TestGui.click;
import static kasa.TestGui.later;
import static kasa.TestGui.waitDialog;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kasa.device.FiskalPortos;
import kasa.device.TerminalResultMobile;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngPrmSql;
import kasa.plugin.Coop;

/** The start: settings, schema, parameters, language, devices and cashier; its commands on an empty database. */
class KasaStartTest {

    /**
     * Kasa.start sets the language and Coop's static flags, and these outlive the test; restoring
     * them keeps later tests in the same JVM independent of this one.
     */
    @AfterEach
    void reset() {
        Nat.setLang(Nat.LANG_SK);
        Coop.coopEnabled = false;
        Coop.testMode = false;
    }

    @Test
    void startReadsSettingsParametersAndCashier() throws Throwable {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after this connection, so the
        // start finds the schema, parameters and cashier when it opens db.url itself.
        String url = "jdbc:h2:mem:start;MODE=Oracle;DB_CLOSE_DELAY=-1";
        TngConnection con = new TngConnection(url, "sa", "");
        Kasa.createSchema(con);
        TngPrmSql.save(con, "KASA.CENSKUP", "7");
        TngPrmSql.save(con, "KASA.TOVSKUP_MOBILE", "TOPUP");
        TngPrmSql.save(con, "KASA.COOP.ENABLED", true);
        con.prepareStatement("INSERT INTO pokladnik VALUES('eva','Eva')").executeUpdate();
        con.commit();

        Properties settings = new Properties();
        settings.setProperty("db.url", url);
        settings.setProperty("pokladnik", "eva");
        settings.setProperty("fiskal.kod", "K1");
        settings.setProperty("lang", "DE");
        // An empty standard input gives end of input at once, so anything the start reads from the
        // console cannot block the test.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        // No lang/DE.nat: the start shows the error and goes on untranslated.
        TestGui.Later gui = later(() -> assertTrue(answer("OK").contains("DE.nat")));
        // The start blocks on the error box until the steps thread presses OK; join then rethrows
        // any assertion that failed on that thread.
        Kasa.start(settings);
        gui.join();

        assertNotNull(Nat.getError());
        assertEquals("7", KasaShare.config.censkup);
        assertEquals("TOPUP", KasaShare.config.tovskupMobile);
        assertEquals(7, KasaShare.config.getKontrolaDni());
        assertTrue(Coop.coopEnabled);
        assertTrue(Coop.testMode);
        assertEquals("Eva (eva)", KasaShare.pokladnik.toString());
        assertEquals("K1", ((FiskalPortos) KasaShare.fiskal).getCashRegisterCode());
        assertNotNull(KasaShare.terminal);
    }

    @Test
    void commandsOnAnEmptyDatabase() throws Throwable {
        TngConnection con = TestDb.open();
        TerminalUtilities.reserveMobile("8588000000011", new TerminalResultMobile());
        TestGui.Later gui = later(() -> click(waitDialog("Dobitie mobilu"), "Zrušiť"));
        Kasa.run(new String[] {"mobil"});
        gui.join();
        // the reservation released on leaving: both receipts stored before the program ends
        assertEquals(2L, ((Number) con.queryObject("SELECT count(*) FROM pcterminaldok")).longValue());

        // The fresh database holds no goods with code MOB, so the solo command answers with a
        // message box.
        gui = later(() -> assertEquals("Položka MOB neexistuje", answer("OK")));
        Kasa.run(new String[] {"solo", "MOB", "5"});
        gui.join();
    }

    @Test
    void wrongCommandPrintsTheList() throws Exception {
        // The command runs in a child JVM on the same class path so its exit status, 2 for an
        // unknown command, can be read without ending the test JVM; stderr is merged so the list
        // is found on either stream.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "kasa.Kasa", "dodatocne", "kava", "X").redirectErrorStream(true).start();
        // All output is read before waitFor, so the child never blocks on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(2, p.waitFor());
        assertTrue(out.contains("mobil | abon | solo KOD SUMA"), out);
    }
}
