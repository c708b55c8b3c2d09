/*
 * Entry point that validates the arguments, starts the shared environment, runs exactly one
 * command and exits. start opens the database from settings and creates the schema. It then loads
 * language, configuration and plugin flags, creates the fiscal module, terminal, customer display
 * and console scanner, and finally loads the cashier. run must follow start because every command
 * works through KasaShare. Any failure in start or run is logged and shown, and the process still
 * exits with status 0; invalid arguments print the usage and exit with status 2.
 */
package kasa;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.Properties;

import kasa.device.CustomerDisplay;
import kasa.device.FiskalPortos;
import kasa.device.ScannerConsole;
import kasa.device.TerminalSimulator;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngPrmSql;
import kasa.library.TngUtilities;
import kasa.panel.table.PanelDokladHeader;
import kasa.panel.terminal.PanelAbon;
import kasa.panel.terminal.PanelAbonUloz;
import kasa.panel.terminal.PanelMobile;
import kasa.panel.terminal.PanelMobileSoloUloz;
import kasa.panel.terminal.PanelMobileUloz;
import kasa.panel.terminal.PanelPotvrdenkaView;
import kasa.plugin.Coop;
import kasa.swing.TngSwing;

/**
 * Start pokladnice: nacita nastavenia z kasa.properties v pracovnom priecinku, otvori databazu,
 * pripravi zariadenia a spusti jeden prikaz.
 */
public class Kasa {

    public static final String SETTINGS_FILE = "kasa.properties";

    private static final String USAGE = Nat.nox("Príkazy: mobil | abon | solo KOD SUMA | dodatocne mobil|abon|solo XX | doklad XX | potvrdenka XX");

    public static void main(String[] args) {
        if (!isCommand(args)) {
            System.out.println(USAGE);
            System.exit(2);
        }
        try {
            start(loadSettings());
            run(args);
        } catch (Throwable e) {
            TngUtilities.exceptionLog(e);
            TngSwing.exceptionShow(e);
        }
        System.exit(0);
    }

    /**
     * Checks only the command word and argument count. E.g. "solo 123 5,00" passes with three
     * words, and "dodatocne" also needs mobil, abon or solo as its second word; the values are
     * checked later.
     */
    private static boolean isCommand(String[] a) {
        if (a.length == 0) {
            return false;
        }
        return switch (a[0]) {
            case "mobil", "abon" -> a.length == 1;
            case "solo" -> a.length == 3;
            case "dodatocne" -> a.length == 3 && a[1].matches("mobil|abon|solo");
            case "doklad", "potvrdenka" -> a.length == 2;
            default -> false;
        };
    }

    /**
     * A missing settings file is not an error: the empty Properties make start fall back to its
     * built-in defaults.
     */
    private static Properties loadSettings() throws Exception {
        Properties p = new Properties();
        Path file = Path.of(SETTINGS_FILE);
        if (Files.exists(file)) {
            try (InputStream in = new FileInputStream(file.toFile())) {
                p.load(in);
            }
        }
        return p;
    }

    static void start(Properties settings) throws Exception {
        // Opened first because schema creation, configuration and the cashier lookup all use
        // KasaShare.connectionLocal; the default URL is an H2 file database in the working folder.
        KasaShare.connectionLocal = new TngConnection(settings.getProperty("db.url", "jdbc:h2:./kasa;MODE=Oracle"),
                settings.getProperty("db.user", "sa"), settings.getProperty("db.password", ""));
        createSchema(KasaShare.connectionLocal);

        Nat.setLang(settings.getProperty("lang", Nat.LANG_SK));
        // A language error is shown, not thrown, so start continues.
        if (Nat.getError() != null) {
            TngSwing.exceptionShow(Nat.getError());
        }

        TngConnection con = KasaShare.connectionLocal;
        KasaShare.config.load(con);
        // Each plugin flag has its own default: test mode and messages are on, the rest off.
        Coop.coopEnabled = TngPrmSql.load(con, "KASA.COOP.ENABLED", false);
        Coop.bonusEnabled = TngPrmSql.load(con, "KASA.COOP.BONUS", false);
        Coop.testMode = TngPrmSql.load(con, "KASA.COOP.TEST", true);
        Coop.logEnabled = TngPrmSql.load(con, "KASA.COOP.LOG", false);
        Coop.messagesEnabled = TngPrmSql.load(con, "KASA.COOP.MESSAGES", true);
        Coop.errosReduced = TngPrmSql.load(con, "KASA.COOP.ERRORS_REDUCED", false);

        KasaShare.fiskal = new FiskalPortos(settings.getProperty("fiskal.kod", ""));
        KasaShare.terminal = new TerminalSimulator();
        KasaShare.display = new CustomerDisplay();
        new ScannerConsole().start();

        // An unknown login leaves KasaShare.pokladnik null; saved terminal receipts then keep
        // whatever cashier the terminal gave them.
        KasaShare.pokladnik = Pokladnik.loadByLogin(con, settings.getProperty("pokladnik", "admin"));

        Coop.checkConfig();
    }

    /**
     * Vytvori tabulky schemy, ktore v databaze chybaju.
     */
    public static void createSchema(TngConnection connection) throws Exception {
        String sql;
        // Reads the whole schema.sql resource found next to this class, as UTF-8.
        try (InputStream in = Kasa.class.getResourceAsStream("schema.sql")) {
            sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Statement st = connection.getConnection().createStatement()) {
            // Splits only at a semicolon ending a line, so a semicolon inside a line stays in its
            // statement. E.g. "CREATE TABLE a(x INT);\n-- note\nCREATE TABLE b(y INT);" gives two
            // commands, the second beginning with the comment line.
            for (String command : sql.split(";\\s*(\\n|$)")) {
                // Comment lines are removed only for this emptiness test; the executed command
                // keeps them.
                if (!command.replaceAll("(?m)^\\s*--.*$", "").isBlank()) {
                    st.execute(command);
                }
            }
        }
        connection.commit();
    }

    static void run(String[] a) throws Exception {
        // The "dodatocne" branch sends any word other than mobil or abon to the solo panel, and
        // "potvrdenka" is reached as the default branch.
        switch (a[0]) {
            case "mobil" -> PanelMobile.runModal();
            case "abon" -> PanelAbon.runModal();
            case "solo" -> runSolo(a[1], a[2]);
            case "dodatocne" -> {
                Voucher v = loadVoucher(a[2]);
                switch (a[1]) {
                    case "mobil" -> PanelMobileUloz.runModalDodatocne(v);
                    case "abon" -> PanelAbonUloz.runModalDodatocne(v);
                    default -> PanelMobileSoloUloz.runModalDodatocne(v);
                }
            }
            case "doklad" -> {
                PanelDokladHeader p = new PanelDokladHeader();
                p.refreshHeader(loadVoucher(a[1]));
                WindowDialog.runModal(p, WindowDialog.VIEW);
            }
            default -> PanelPotvrdenkaView.runModal(a[1]);
        }
        // Potvrdenky terminalu z potvrdenia alebo zrusenia rezervacii by sa s koncom programu stratili.
        TerminalUtilities.saveDocumentsAvas();
    }

    private static Voucher loadVoucher(String xx) throws Exception {
        Voucher v = new Voucher();
        // Throws instead of returning null, so an unknown key ends the command through the error
        // display in main.
        if (!v.load(KasaShare.connectionLocal, xx)) {
            throw new Exception(Nat.nox("Doklad %1 neexistuje", xx));
        }
        return v;
    }

    /**
     * Doklad s jednou polozkou dobitia mobilu v zadanej sume, pripraveny ako v PanelMobile.doSave;
     * poznamku o potvrdeni terminalom nema, lebo dobitie prebehne hned.
     */
    private static void runSolo(String kod, String suma) throws Exception {
        BigDecimal amount;
        try {
            // A comma decimal separator is accepted, e.g. "5,50" becomes 5.50; a non-number is
            // reported and no voucher is created.
            amount = new BigDecimal(suma.replace(',', '.'));
        } catch (NumberFormatException e) {
            TngSwing.msgError(Nat.x("Suma %1 nie je číslo", suma));
            return;
        }
        VoucherTovar t = new VoucherTovar();
        if (!t.load(KasaShare.connectionLocal, kod)) {
            TngSwing.msgError(Nat.x("Položka %1 neexistuje", kod));
            return;
        }
        if (!t.isMobile()) {
            TngSwing.msgError(Nat.x("Položka %1 nie je určená pre dobitie mobilu", kod));
            return;
        }
        Voucher voucher = new Voucher();
        voucher.newVoucher();
        VoucherItem vi = new VoucherItem(t, BigDecimal.ONE, voucher.censkup);
        vi.setCenaForMobileAbon(amount, t.sadzbaDph);
        voucher.add(vi);

        // The total is taken only after the type change has recalculated all items, so it matches
        // the recalculated prices.
        voucher.clearBeforeSave();
        voucher.changeTypDokladuAndRecalcAll('K');
        voucher.suma = voucher.calcSuma();
        voucher.createNewVs();
        PanelMobileSoloUloz.runModalNew(voucher);
    }
}
