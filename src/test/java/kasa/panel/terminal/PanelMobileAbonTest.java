/*
 * Runs the mobile top-up (PanelMobile) and Aircash Abon (PanelAbon) dialogs against the test
 * database and the configured terminal and fiscal devices. Each test seeds a cashier, a cash
 * payment kind and goods with barcodes and prices. A TestGui.later thread then scans or types
 * codes, clicks buttons and answers message boxes while the test thread sits in runModal.
 * Afterwards the saved voucher in pckasadokh is reloaded and checked against the fiscal text, the
 * terminal documents and the terminal's needRealize flag.
 */
package kasa.panel.terminal;

import static kasa.TestGui.answer;
import static kasa.TestGui.click;
import static kasa.TestGui.find;
import static kasa.TestGui.focus;
import static kasa.TestGui.onEdt;
import static kasa.TestGui.pressKey;
import static kasa.TestGui.type;
import static kasa.TestGui.waitDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.Pokladnik;
import kasa.TerminalUtilities;
import kasa.TestDb;
import kasa.TestGui;
import kasa.Voucher;
import kasa.device.FiskalDocResult;
import kasa.device.FiskalPortos;
import kasa.device.Readers;
import kasa.library.TngConnection;
import kasa.swing.component.TngLabel;
import kasa.swing.table.TngTable;

/**
 * Mobile top-up and Aircash Abon sales through the dialogs, the terminal and fiscal stand-ins
 * (EANs and amounts from stubs/resources/terminal-amounts.properties).
 */
class PanelMobileAbonTest {

    /**
     * Barcodes the terminal configuration knows. The terminal does not confirm M_OFFLINE, and it
     * returns 20.00 for M20, whose price list entry is 19.00.
     */
    static final String M5 = "8588000000011", M10 = "8588000000028", M20 = "8588000000035", M_OFFLINE = "8588000000042",
            M_NOPRICE = "8588000000099", A10 = "8588000001018", A50 = "8588000001025";

    TngConnection con;

    @BeforeEach
    void setUp() throws Exception {
        con = TestDb.open();
        TestDb.exec("INSERT INTO pokladnik(login,meno) VALUES('admin','Admin')");
        // KasaShare.pokladnik is static shared state. Stored terminal documents record its login,
        // checked later as admin.
        KasaShare.pokladnik = Pokladnik.loadByLogin(con, "admin");
        TestDb.exec("INSERT INTO platbydef(kod,nazov,druh) VALUES('H','Hotovosť','H')");
        goods("M5", "Mobil 05", "MOBIL", M5, "A", "5.00");
        goods("M10", "Mobil 10", "MOBIL", M10, "A", "10.00");
        goods("M20", "Mobil 20", "MOBIL", M20, "A", "19.00"); // the terminal says 20.00
        goods("MOFF", "Mobil 15 offline", "MOBIL", M_OFFLINE, "A", "15.00");
        // MNOEAN's only barcode is not marked as main (hlavny null), and MNOPRICE gets no price
        // row.
        goods("MNOEAN", "Mobil bez EAN", "MOBIL", "222", null, "5.00");
        goods("MNOPRICE", "Mobil bez ceny", "MOBIL", M_NOPRICE, "A", null);
        goods("CHLIEB", "Chlieb", "POTR", "111", "A", "1.00");
        goods("A10", "Abon 10", "ABON", A10, "A", "10.00");
        goods("A50", "Abon 50", "ABON", A50, "A", "50.00");
    }

    /**
     * Inserts a good, one barcode with the given main flag, and a group 1 price only when cena is
     * not null.
     */
    static void goods(String kod, String nazov, String tovskup, String barcode, String hlavny, String cena) throws Exception {
        TestDb.exec("INSERT INTO tovary(xx,nazov,mj,tovskup,sadzbadph) VALUES(?,?,'ks',?,23)", kod, nazov, tovskup);
        TestDb.exec("INSERT INTO tovbarcode(kod,barcode,hlavny) VALUES(?,?,?)", kod, barcode, hlavny);
        if (cena != null)
            TestDb.exec("INSERT INTO cennik(xx,censkup,tovar,platod,cenasdph) VALUES(?,'1',?,DATE '2000-01-01',?)", kod, kod, new BigDecimal(cena));
    }

    static JTextField field(JDialog d) {
        // Takes the editable field that is showing, so any hidden editable field in the same
        // dialog is skipped.
        return find(d, JTextField.class, f -> f.isEditable() && f.isShowing());
    }

    static TngTable table(JDialog d) {
        return find(d, TngTable.class, null);
    }

    /** Scans a code and waits until the dialog handled it (or opened a message box). */
    static void scan(String code) {
        Readers.codeReaded(code, true);
        // An empty EDT task completes only after the events the scan queued, so the dialog has
        // reacted before the next step.
        onEdt(() -> {});
    }

    Voucher loadSaved() throws Exception {
        Voucher v = new Voucher();
        // Expects exactly one saved voucher, so queryObject returns that voucher's key.
        assertTrue(v.load(con, (String) con.queryObject("SELECT xx FROM pckasadokh")));
        return v;
    }

    String fiscalText(Voucher v) throws Exception {
        // Casts the fiscal module to FiskalPortos. Its stored document text comes back as Base64
        // of UTF-8 bytes.
        return new String(Base64.getDecoder().decode(((FiskalPortos) KasaShare.fiskal).pdfLoadAsBase64(v.xx)), StandardCharsets.UTF_8);
    }

    @Test
    void mobileAddMessagesDeleteAndCancel() throws Throwable {
        var ui = TestGui.later(() -> {
            JDialog d = waitDialog("Dobitie mobilu");
            JTextField f = field(d);
            // Each bad input gets its own message and adds no row: empty, unknown 999, a good
            // outside the top-up group, no main barcode, and no price.
            type(f, "");
            assertTrue(answer("OK").contains("Zadajte čiarový kód"));
            type(f, "999");
            assertTrue(answer("OK").contains("999"));
            type(f, "111");
            assertTrue(answer("OK").contains("nie je určená pre dobitie mobilu"));
            type(f, "222");
            assertTrue(answer("OK").contains("nemá zadaný čiarový kód"));
            type(f, M_NOPRICE);
            assertTrue(answer("OK").contains("nemá cenu"));
            assertEquals(0, table(d).getRowCount());

            type(f, M10);                        // typed + Enter
            // Five of the six MOBIL goods are listed, and OK takes the first row, Mobil 05.
            click(d, "F5");                      // price list of the top-up group only
            JDialog c = waitDialog("Výber služby dobitia mobilu");
            assertEquals(5, table(c).getRowCount());
            click(c, "OK");                      // first row: Mobil 05
            // The row is kept at the price list's 19,00 despite the terminal's 20,00, so the total
            // shown is 10 + 5 + 19 = 34,00.
            scan(M20);                           // scanner; the terminal's amount differs
            assertTrue(answer("OK").contains("platobný terminál vrátil cenu 20,00"));
            TngTable t = table(d);
            assertEquals(3, t.getRowCount());
            for (int r = 0; r < 3; r++)
                assertTrue(String.valueOf(t.getValueAt(r, 3)).matches("\\{AC:\\d+\\}"));
            assertEquals("M5", t.getValueAt(1, 0));
            assertTrue(find(d, TngLabel.class, l -> "34,00".equals(l.getText())).isShowing());

            focus(t);
            pressKey(t, KeyEvent.VK_F8);         // F8 with the table focused deletes the selected (last) row
            assertTrue(answer("Áno").contains("zrušiť položku"));
            // Deleting M20 leaves 10 + 5 = 15,00.
            assertEquals(2, t.getRowCount());
            assertTrue(find(d, TngLabel.class, l -> "15,00".equals(l.getText())).isShowing());

            // Cancelling with reserved rows asks first. Answering yes drops them, so no voucher is
            // stored and nothing waits for realization.
            click(d, "Zrušiť");
            assertTrue(answer("Áno").contains("rozpracované položky"));
        });
        assertFalse(PanelMobile.runModal());
        ui.join();
        assertFalse(KasaShare.terminal.needRealize());
        assertEquals(0L, ((Number) con.queryObject("SELECT count(*) FROM pckasadokh")).longValue());
    }

    @Test
    void mobileCancelWithoutReservationsAsksNothing() throws Throwable {
        var ui = TestGui.later(() -> {
            JDialog d = waitDialog("Dobitie mobilu");
            click(d, "Zrušiť");
            // Polls up to 100 × 50 ms = 5 s for the dialog to close, since no confirmation box
            // appears when nothing was reserved.
            for (int i = 0; i < 100 && d.isShowing(); i++)
                Thread.sleep(50);
            assertFalse(d.isShowing());
        });
        assertFalse(PanelMobile.runModal());
        ui.join();
    }

    @Test
    void mobileSaveStoresVoucherReceiptsAndFiscalData() throws Throwable {
        var ui = TestGui.later(() -> {
            JDialog d = waitDialog("Dobitie mobilu");
            // OK with no rows only asks for a barcode.
            click(d, "OK");
            assertTrue(answer("OK").contains("Načítajte čiarový kód"));
            scan(M10);
            JTextField f = field(d);
            onEdt(() -> f.setText(M5));
            click(d, "OK");                      // the text is inserted, the dialog stays
            assertEquals(2, table(d).getRowCount());
            // With the field now empty, the second OK saves and opens the closing dialog, which is
            // confirmed.
            click(d, "OK");
            click(waitDialog("Ukončenie dobitia mobilov"), "OK");
        });
        assertTrue(PanelMobile.runModal());
        ui.join();

        Voucher v = loadSaved();
        // Saved as type K with two rows and one payment of 10 + 5 = 15.00.
        assertEquals('K', v.typdokladu);
        assertEquals(2, v.count());
        assertEquals(Voucher.getPoznamkaForMobileAbon(true), v.poznamka);
        assertEquals(1, v.platby.size());
        assertEquals(0, new BigDecimal("15.00").compareTo(v.platby.get(0).suma));
        assertFalse(KasaShare.terminal.needRealize());

        // The fiscal text carries the count, the variable symbol, bkp and fik, and each row's
        // authorization code.
        String text = fiscalText(v);
        assertTrue(text.contains("Dobitie mobilu, počet: 2"), text);
        assertTrue(text.contains("Variabilný symbol: " + v.faktvs), text);
        assertTrue(text.contains(v.bkp) && text.contains(v.fik), text);
        assertEquals("TEST", v.kasa_2);
        for (int i = 0; i < 2; i++) {
            String ac = v.get(i).getAuthCodeForMobileAbon();
            assertTrue(text.contains("Autorizačný kód: " + ac), text);
            // Each authorization code leads to its pcterminaldok document. The body repeats the
            // code, holds no error and names the cashier's login.
            String docXx = (String) con.queryObject("SELECT xx FROM pcterminaldok WHERE ac='" + ac + "'");
            var doc = TerminalUtilities.loadDocument(docXx);
            assertTrue(doc.body.contains("AC: " + ac) && doc.error == null && "admin".equals(doc.cashier), doc.body);
        }
        // An unknown document key yields null.
        assertNull(TerminalUtilities.loadDocument("NONE"));

        // A follow-up (canExists) gets the stored fiscal data instead of a second document.
        FiskalDocResult again = new FiskalDocResult();
        again.canExists = true;
        FiskalUtilities.fiskalizeCashInOut(v, "x", again);
        assertTrue(again.fiskalized);
        assertEquals(v.bkp, again.bkp);
        assertEquals(v.dandoklad, again.dandoklad);
    }

    @Test
    void mobileTerminalNotConfirming() throws Throwable {
        // One-element array, so the UI lambda can hand back the text of the failure box.
        String[] msg = new String[1];
        var ui = TestGui.later(() -> {
            JDialog d = waitDialog("Dobitie mobilu");
            scan(M_OFFLINE);
            click(d, "OK");
            click(waitDialog("Ukončenie dobitia mobilov"), "OK");
            msg[0] = answer("Nie");              // the sale did not go through: no cash-in document
        });
        assertTrue(PanelMobile.runModal());
        ui.join();

        // The voucher is still saved, with the failure note and no bkp, and the failure message
        // names the row's authorization code.
        Voucher v = loadSaved();
        assertTrue(msg[0].contains("Neúspešné potvrdenie dobitia mobilov"), msg[0]);
        assertTrue(msg[0].contains(v.get(0).getAuthCodeForMobileAbon()), msg[0]);
        assertEquals(Voucher.getPoznamkaForMobileAbon(false), v.poznamka);
        assertNull(v.bkp);
        assertFalse(KasaShare.terminal.needRealize());

        // Answered yes, the voucher is not taken as fiscalized, so the cash-in document follows.
        var yes = TestGui.later(() -> answer("Áno"));
        assertFalse(TerminalUtilities.resolveRealizeError(v, "MOBILE", "x", "1"));
        yes.join();
    }

    @Test
    void abonSale() throws Throwable {
        var ui = TestGui.later(() -> {
            JDialog d = waitDialog("Aircash Abon");
            // A top-up good is refused in the Abon dialog.
            type(field(d), M10);
            assertTrue(answer("OK").contains("nie je Aircash Abon"));
            click(d, "F5");                      // price list of ABON only
            JDialog c = waitDialog("Výber Aircash Abon");
            // Only the two ABON goods are listed, and OK takes Abon 10.
            assertEquals(2, table(c).getRowCount());
            click(c, "OK");                      // Abon 10
            scan(A50);
            // The F8 button removes the last row, A50, after confirmation.
            click(d, "F8");
            assertTrue(answer("Áno").contains("zrušiť položku"));
            assertEquals(1, table(d).getRowCount());
            type(field(d), A50);                 // typed + Enter: added and the field emptied, so OK saves
            click(d, "OK");
            click(waitDialog("Ukončenie predaja Aircash Abon"), "OK");
        });
        assertTrue(PanelAbon.runModal());
        ui.join();

        Voucher v = loadSaved();
        // Two rows: A10 from the list, then A50 typed again.
        assertEquals(2, v.count());
        assertEquals("A10", v.get(0).tovar.kod);
        assertEquals(Voucher.getPoznamkaForMobileAbon(true), v.poznamka);
        assertTrue(fiscalText(v).contains("Aircash Abon, počet: 2"));
        assertFalse(KasaShare.terminal.needRealize());
    }
}
