// Stand-in for the payment terminal: simulates mobile top-up and Aircash Abon reservations (kept
// until realize/unrealize), the single mobile top-up (done at once) and the terminal's receipts.
// The amount of each reservation comes from the data file terminal-amounts.properties (EAN ->
// amount). Operations no job of this program calls throw UnsupportedOperationException.
package kasa.device;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import kasa.TerminalUtilities;

public class TerminalSimulator implements Terminal {

    private static final String TERMINAL_ID = "SIM00001";
    private static final String MOBILE = "Dobitie mobilu";
    private static final String ABON = "Aircash Abon";

    private record Reservation(String kind, String ean, BigDecimal amount, boolean offline) {
    }

    private final Properties amounts = new Properties();
    /** Reservations by auth code, in the order they were made. */
    private final Map<String, Reservation> reservations = new LinkedHashMap<>();
    /** Receipts not yet handed to the program by saveDocumentsAvas. */
    private final List<TerminalDocument> documents = new ArrayList<>();
    private int lastAuthCode = 100000 + new Random().nextInt(800000);
    private boolean opened;

    public TerminalSimulator() {
        try (InputStream in = TerminalSimulator.class.getResourceAsStream("/terminal-amounts.properties")) {
            amounts.load(in);
        } catch (Exception e) {
            throw new IllegalStateException("terminal-amounts.properties", e);
        }
    }

    @Override public boolean isOpened() { return opened; }
    @Override public void open() { opened = true; }
    @Override public void close() { opened = false; }
    @Override public String getName() { return "Simulátor " + TERMINAL_ID; }
    @Override public boolean canLinkAC() { return false; }
    @Override public boolean canLinkAVAS() { return false; }
    @Override public boolean canCashback() { return false; }
    @Override public boolean canRefundSolo() { return false; }
    @Override public boolean canPayMeal() { return false; }
    @Override public boolean canUnikasa() { return false; }
    @Override public boolean canMobile() { return true; }
    @Override public boolean canMoibleSolo() { return true; }
    @Override public boolean canAbon() { return true; }
    @Override public boolean canLastTransaction() { return false; }
    @Override public boolean canActualize() { return false; }
    @Override public String getInfo() { return getName() + ", rezervácie: " + reservations.size(); }

    @Override
    public void endSession() {
        // The simulator keeps no session state; reservations stay until realize or unrealize.
    }

    @Override
    public boolean needRealize() {
        return !reservations.isEmpty();
    }

    @Override
    public void realize(TerminalResultCmd result, Consolable console) {
        result.clear();
        StringBuilder acs = new StringBuilder();
        String offline = null;
        for (Map.Entry<String, Reservation> e : reservations.entrySet()) {
            acs.append(acs.length() > 0 ? "," : "").append(e.getKey());
            if (e.getValue().offline) {
                offline = e.getValue().ean;
            }
        }
        // Confirmed or not, the reservations end here: unconfirmed ones lapse at the provider.
        reservations.clear();
        result.success = offline == null;
        if (!result.success) {
            result.error = "Poskytovateľ nepotvrdil rezerváciu " + offline;
        }
        console.println(result.success ? "Potvrdené AC " + acs : result.error);
        receipt("Potvrdenie rezervácií", "AC: " + acs, null, result.error);
    }

    @Override
    public void unrealize(Consolable console) {
        for (Map.Entry<String, Reservation> e : reservations.entrySet()) {
            console.println("Zrušená rezervácia AC " + e.getKey());
            receipt(e.getValue().kind + " - zrušenie", lines(e.getValue(), e.getKey()), e.getKey(), null);
        }
        reservations.clear();
    }

    @Override
    public void saveDocumentsAvas() throws Exception {
        while (!documents.isEmpty()) {
            TerminalUtilities.saveDocument(documents.get(0));
            documents.remove(0);
        }
    }

    @Override
    public void mobileReserve(String card, TerminalResultMobile result, Consolable console) {
        result.clear();
        String ac = reserve(MOBILE, card, console);
        if (ac != null) {
            result.success = true;
            result.terminalId = TERMINAL_ID;
            result.authCode = ac;
            result.amount = reservations.get(ac).amount;
        }
    }

    @Override
    public void mobileRevert(String authCode, String transactionId, TerminalResultCmd result, Consolable console) {
        revert(MOBILE, authCode, transactionId, result, console);
    }

    @Override
    public void mobileSolo(String card, BigDecimal amount, TerminalResultMobile result, Consolable console) {
        result.clear();
        if (amount == null || amount.signum() <= 0) {
            console.println("Neplatná suma dobitia " + amount);
            receipt(MOBILE, card, null, "Neplatná suma");
            return;
        }
        String ac = newAuthCode();
        console.println(MOBILE + " " + card + " " + amount + " EUR, AC " + ac);
        receipt(MOBILE, lines(new Reservation(MOBILE, card, amount, false), ac), ac, null);
        result.success = true;
        result.terminalId = TERMINAL_ID;
        result.authCode = ac;
        result.amount = amount;
    }

    @Override
    public void abonReserve(String card, TerminalResultAbon result, Consolable console) {
        result.clear();
        String ac = reserve(ABON, card, console);
        if (ac != null) {
            result.success = true;
            result.terminalId = TERMINAL_ID;
            result.authCode = ac;
            result.amount = reservations.get(ac).amount;
        }
    }

    @Override
    public void abonRevert(String authCode, String transactionId, TerminalResultCmd result, Consolable console) {
        revert(ABON, authCode, transactionId, result, console);
    }

    private String reserve(String kind, String ean, Consolable console) {
        String value = amounts.getProperty(ean);
        if (value == null) {
            console.println("Neznámy kód " + ean);
            receipt(kind + " - rezervácia", "EAN: " + ean, null, "Neznámy kód");
            return null;
        }
        String[] parts = value.trim().split("\\s+");
        Reservation r = new Reservation(kind, ean, new BigDecimal(parts[0]), parts.length > 1 && parts[1].equals("offline"));
        String ac = newAuthCode();
        reservations.put(ac, r);
        console.println(kind + " " + ean + " rezervované, AC " + ac);
        receipt(kind + " - rezervácia", lines(r, ac), ac, null);
        return ac;
    }

    private void revert(String kind, String authCode, String ean, TerminalResultCmd result, Consolable console) {
        result.clear();
        Reservation r = reservations.get(authCode);
        if (r == null || !r.kind.equals(kind) || !r.ean.equals(ean)) {
            result.error = "Rezervácia " + ean + " s AC " + authCode + " neexistuje";
            console.println(result.error);
            return;
        }
        reservations.remove(authCode);
        result.success = true;
        console.println(kind + " " + ean + " zrušené, AC " + authCode);
        receipt(kind + " - zrušenie", lines(r, authCode), authCode, null);
    }

    private String newAuthCode() {
        return Integer.toString(++lastAuthCode);
    }

    private static String lines(Reservation r, String ac) {
        return "EAN: " + r.ean + "\nSUMA: " + r.amount + " EUR\nAC: " + ac;
    }

    private void receipt(String operation, String lines, String ac, String error) {
        TerminalDocument d = new TerminalDocument();
        d.datetime = new Date();
        d.operation = operation;
        d.ac = ac;
        d.error = error;
        d.body = "PLATOBNÝ TERMINÁL " + TERMINAL_ID + "\n" + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(d.datetime)
                + "\n" + operation + "\n" + lines + "\n" + (error == null ? "SCHVÁLENÉ" : "ZAMIETNUTÉ: " + error);
        documents.add(d);
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("TerminalSimulator");
    }

    @Override public void reportDX(TerminalResultCmd result, Consolable console) { throw unsupported(); }
    @Override public void reportDZ(TerminalResultCmd result, Consolable console) { throw unsupported(); }
    @Override public void testLinkAC(TerminalResultCmd result, Consolable console) { throw unsupported(); }
    @Override public void testLinkAVAS(TerminalResultCmd result, Consolable console) { throw unsupported(); }
    @Override public void lastTransaction(TerminalResultCmd result, Consolable console) { throw unsupported(); }
    @Override public void actualize(TerminalResultCmd result, Consolable console) { throw unsupported(); }
    @Override public void abortSession() { throw unsupported(); }
    @Override public void cardPay(BigDecimal amount, BigDecimal cashback, String receiptId, TerminalResultPay result, Consolable console) { throw unsupported(); }
    @Override public void cardRefund(BigDecimal amount, String receiptId, TerminalResultPay result, Consolable console) { throw unsupported(); }
    @Override public void cardRefundSolo(BigDecimal amount, TerminalResultPay result, Consolable console) { throw unsupported(); }
    @Override public void mealPay(BigDecimal amount, String receiptId, TerminalResultPay result, Consolable console) { throw unsupported(); }
    @Override public void cardRevert(String receiptId, BigDecimal amount, TerminalResultCmd result, Consolable console) { throw unsupported(); }
    @Override public void mealRevert(String receiptId, BigDecimal amount, TerminalResultCmd result, Consolable console) { throw unsupported(); }
    @Override public void unikasaReserve(String amount, TerminalResultUnikasa result, Consolable console) { throw unsupported(); }
}
