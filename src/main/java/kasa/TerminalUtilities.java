/*
 * Wraps KasaShare.terminal for the cashier: mobile top-up and Abon reservations, their reversal,
 * standalone top-up, final confirmation and terminal receipts. A sale first calls isMobilePossible
 * or isAbonPossible, which open the terminal, and then reserves items. At the end it calls realize
 * to confirm them or unrealize to drop them; needRealize tells whether anything is pending. Each
 * operation gets its own Console, so an error shown to the cashier holds only that operation's
 * output. Receipts come back from the terminal through saveDocument, which stores them in
 * pcterminaldok and prints them on the fiscal module.
 */
package kasa;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import kasa.device.Consolable;
import kasa.device.Terminal;
import kasa.device.TerminalDocument;
import kasa.device.TerminalResultAbon;
import kasa.device.TerminalResultCmd;
import kasa.device.TerminalResultMobile;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.swing.TngSwing;

/**
 * Operacie pokladnice nad platobnym terminalom KasaShare.terminal. Priebeh kazdej operacie pise
 * terminal do konzoly; ak operacia neprebehne, pokladnik dostane spravu aj s obsahom konzoly.
 */
public final class TerminalUtilities {

    private TerminalUtilities() {
    }

    /**
     * Konzola jednej operacie terminalu. Riadky zbiera pre spravu pokladnikovi a zapisuje na
     * standardny vystup.
     */
    private static class Console implements Consolable {

        /**
         * Holds every line of one operation and is never cleared, which is why each operation
         * creates a new Console.
         */
        private final StringBuilder text = new StringBuilder();

        @Override
        public void println(String line) {
            text.append(line).append('\n');
            System.out.println(Nat.nox("[Terminál] %1", line));
        }

        /**
         * Pri neuspechu ukaze pokladnikovi spravu msg s vypisom konzoly. Vrati success.
         */
        boolean check(boolean success, String msg) {
            if (!success) {
                // Without console output the message is shown alone; otherwise the trimmed output
                // follows after a blank line.
                TngSwing.msgError(text.length() == 0 ? msg : msg + "\n\n" + text.toString().trim());
            }
            return success;
        }
    }

    /**
     * Otvori terminal, ak este nie je otvoreny. Vrati false (po zobrazeni chyby), ak terminal nie je
     * nastaveny alebo sa ho nepodarilo otvorit.
     */
    private static boolean open() {
        Terminal t = KasaShare.terminal;
        if (t == null) {
            return TngSwing.msgWarning(Nat.x("Platobný terminál nie je nastavený"));
        }
        try {
            // Opens only when closed, so the checks can call open repeatedly without reopening the
            // device.
            if (!t.isOpened()) {
                t.open();
            }
            return true;
        } catch (Throwable e) {
            TngSwing.exceptionShow(new Exception(Nat.x("Platobný terminál %1 sa nepodarilo otvoriť", t.getName()), e));
            return false;
        }
    }

    public static boolean isMobilePossible() {
        if (!open()) {
            return false;
        }
        if (!KasaShare.terminal.canMobile()) {
            return TngSwing.msgWarning(Nat.x("Platobný terminál %1 neumožňuje dobitie mobilu", KasaShare.terminal.getName()));
        }
        return true;
    }

    public static boolean isAbonPossible() {
        if (!open()) {
            return false;
        }
        if (!KasaShare.terminal.canAbon()) {
            return TngSwing.msgWarning(Nat.x("Platobný terminál %1 neumožňuje predaj Aircash Abon", KasaShare.terminal.getName()));
        }
        return true;
    }

    /**
     * Rezervuje dobitie mobilu s ciarovym kodom ean. Vysledok (autorizacny kod, suma) je v res.
     */
    public static boolean reserveMobile(String ean, TerminalResultMobile res) {
        Console c = new Console();
        // res is cleared first, so a failed call never leaves values from an earlier reservation.
        // The result comes from res.success as filled by the terminal.
        res.clear();
        // Does not open the terminal; in this class only open, and so the two possibility checks
        // and mobileSoloRealize, do that.
        KasaShare.terminal.mobileReserve(ean, res, c);
        return c.check(res.success, Nat.x("Platobný terminál nerezervoval dobitie mobilu %1", ean));
    }

    /**
     * Zrusi rezervaciu dobitia mobilu ean s autorizacnym kodom authCode.
     */
    public static boolean revertMobile(String ean, String authCode) {
        Console c = new Console();
        TerminalResultCmd res = new TerminalResultCmd();
        // The terminal takes the authorization code before the EAN, the reverse of this method's
        // parameter order.
        KasaShare.terminal.mobileRevert(authCode, ean, res, c);
        return c.check(res.success, Nat.x("Platobný terminál nezrušil dobitie mobilu %1 s autorizačným kódom %2", ean, authCode));
    }

    public static boolean reserveAbon(String ean, TerminalResultAbon res) {
        Console c = new Console();
        res.clear();
        // Same flow as reserveMobile, for an Abon EAN.
        KasaShare.terminal.abonReserve(ean, res, c);
        return c.check(res.success, Nat.x("Platobný terminál nerezervoval Aircash Abon %1", ean));
    }

    public static boolean revertAbon(String ean, String authCode) {
        Console c = new Console();
        TerminalResultCmd res = new TerminalResultCmd();
        // Same as revertMobile; here too the authorization code goes first.
        KasaShare.terminal.abonRevert(authCode, ean, res, c);
        return c.check(res.success, Nat.x("Platobný terminál nezrušil Aircash Abon %1 s autorizačným kódom %2", ean, authCode));
    }

    /**
     * Samostatne dobitie mobilu operatora znacka sumou suma; vysledok je v res. Potvrdenky
     * terminalu sa hned ulozia, lebo samostatne dobitie nema dalsi krok.
     */
    public static void mobileSoloRealize(String znacka, BigDecimal suma, TerminalResultMobile res) {
        // Cleared before the checks, so an early return leaves res cleared rather than holding an
        // earlier result.
        res.clear();
        if (!open()) {
            return;
        }
        if (!KasaShare.terminal.canMoibleSolo()) {
            TngSwing.msgWarning(Nat.x("Platobný terminál %1 neumožňuje samostatné dobitie mobilu", KasaShare.terminal.getName()));
            return;
        }
        Console c = new Console();
        KasaShare.terminal.mobileSolo(znacka, suma, res, c);
        // Receipts are saved before the result is checked, so they are stored and printed even
        // when the top-up failed.
        saveDocumentsAvas();
        c.check(res.success, Nat.x("Dobitie mobilu %1 sumou %2 neprebehlo", znacka, TngUtilities.numberToString(suma)));
    }

    /**
     * true ak ma terminal rezervacie cakajuce na potvrdenie alebo zrusenie.
     */
    public static boolean needRealize() {
        // False when no terminal is configured, so callers need no null check before asking.
        return KasaShare.terminal != null && KasaShare.terminal.needRealize();
    }

    /**
     * Potvrdi rezervacie. Neuspech sa len zapise do logu, pokladnikovi ho oznami
     * resolveRealizeError.
     */
    public static boolean realize() {
        Console c = new Console();
        TerminalResultCmd res = new TerminalResultCmd();
        KasaShare.terminal.realize(res, c);
        if (!res.success) {
            // The console output is not shown here; only res.error goes to the log.
            TngUtilities.errorLog(Nat.nox("Platobný terminál nepotvrdil rezervácie: %1", res.error));
        }
        return res.success;
    }

    /**
     * Zrusi vsetky nepotvrdene rezervacie a ukonci relaciu terminalu.
     */
    public static void unrealize() {
        // The reservations are dropped before the session ends. Their console output only reaches
        // standard output, because check is never called.
        KasaShare.terminal.unrealize(new Console());
        KasaShare.terminal.endSession();
    }

    public static void endSession() {
        // Does nothing when no terminal is configured.
        if (KasaShare.terminal != null) {
            KasaShare.terminal.endSession();
        }
    }

    /**
     * Ulozi a vytlaci potvrdenky terminalu, ktore este neboli ulozene. Terminal ich odovzda cez
     * saveDocument. Chybu len zobrazi.
     */
    public static void saveDocumentsAvas() {
        try {
            // Any failure is shown and swallowed, so the caller carries on; Kasa.run calls this
            // after every command.
            KasaShare.terminal.saveDocumentsAvas();
        } catch (Throwable e) {
            TngSwing.exceptionShow(new Exception(Nat.x("Potvrdenky platobného terminálu sa nepodarilo uložiť"), e));
        }
    }

    /**
     * Ulozi potvrdenku terminalu s aktualnym pokladnikom a vytlaci ju. Vola ju terminal zo
     * saveDocumentsAvas. Vrati kluc ulozenej potvrdenky.
     */
    public static String saveDocument(TerminalDocument doc) throws Exception {
        TngConnection con = KasaShare.connectionLocal;
        String xx = TngConnection.getNewXx();
        // A receipt without a cashier gets the logged-in one; when no cashier was loaded the
        // column stays null.
        if (doc.cashier == null && KasaShare.pokladnik != null) {
            doc.cashier = KasaShare.pokladnik.login;
        }
        PreparedStatement st = null;
        try {
            st = con.prepareStatement("INSERT INTO pcterminaldok(xx,datum,operacia,pokladnik,telo,chyba,ac) VALUES(?,?,?,?,?,?,?)");
            st.setString(1, xx);
            st.setTimestamp(2, new Timestamp(doc.datetime.getTime()));
            st.setString(3, doc.operation);
            st.setString(4, doc.cashier);
            st.setString(5, doc.body);
            st.setString(6, doc.error);
            st.setString(7, doc.ac);
            con.executeUpdate(st);
            // Committed before printing, so a printing failure never loses the stored receipt.
            con.commit();
        } finally {
            con.close(st);
        }
        // Printed with four feed lines. A printer error is only shown, and the new key is still
        // returned.
        FiskalUtilities.printText(doc.body, 4, Nat.nox("Potvrdenka platobného terminálu %1 nebola vytlačená", xx));
        return xx;
    }

    /**
     * Nacita ulozenu potvrdenku terminalu, alebo null ak neexistuje.
     */
    public static TerminalDocument loadDocument(String xx) throws Exception {
        TngConnection con = KasaShare.connectionLocal;
        PreparedStatement st = null;
        try {
            st = con.prepareStatement("SELECT datum,operacia,pokladnik,telo,chyba,ac,dwhexport FROM pcterminaldok WHERE xx=?");
            st.setString(1, xx);
            ResultSet rs = con.executeQuery(st);
            if (!rs.next()) {
                return null;
            }
            TerminalDocument doc = new TerminalDocument();
            doc.datetime = rs.getTimestamp(1);
            doc.operation = rs.getString(2);
            doc.cashier = rs.getString(3);
            doc.body = rs.getString(4);
            doc.error = rs.getString(5);
            doc.ac = rs.getString(6);
            // dwhexport is read only to set exported: any non-null timestamp means the receipt was
            // exported.
            doc.exported = rs.getTimestamp(7) != null;
            return doc;
        } finally {
            con.close(st);
        }
    }

    /**
     * Terminal nepotvrdil predaj kind (MOBILE, ABON) dokladu voucher. Oznami to pokladnikovi s
     * autorizacnymi kodmi a spyta sa, ci predaj na terminali napriek tomu prebehol (overi si to na
     * terminali alebo u zakaznika). Ak prebehol, vrati false a doklad sa fiskalizuje; ak nie, vrati
     * true: doklad sa berie ako vybaveny a vklad do fiskalneho modulu sa nevyda.
     */
    public static boolean resolveRealizeError(Voucher voucher, String kind, String msg, String authCodes) {
        // Logged before asking, so the authorization codes are in the log whatever the cashier
        // answers.
        TngUtilities.errorLog(Nat.nox("%1: platobný terminál nepotvrdil doklad %2, autorizačné kódy %3", kind, voucher.xx, authCodes));
        boolean done = TngSwing.msgAsk(msg + "\n"
                + Nat.x("Platobný terminál nepotvrdil transakcie s autorizačnými kódmi: %1", authCodes) + "\n\n"
                + Nat.x("Prebehli tieto transakcie napriek tomu a má sa vydať doklad o vklade?"));
        // A yes from msgAsk becomes false here, so the return value means that fiscalization is
        // skipped.
        return !done;
    }
}
