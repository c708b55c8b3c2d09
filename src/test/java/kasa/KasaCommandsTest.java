/*
 * Runs the start commands through Kasa.run against a TestDb database and drives their dialogs from
 * a script started by TestGui.later. The script is started first, the command then runs on the
 * test thread, and join waits for the script to finish before the assertions read the database.
 * setUp gives every test one cashier, two payment kinds and the single goods item MT. The tests
 * check stored vouchers, terminal receipts and fiscal output, and that a failure either keeps the
 * dialog open or ends in a message.
 */
package kasa;

import static kasa.TestGui.answer;
import static kasa.TestGui.click;
import static kasa.TestGui.find;
import static kasa.TestGui.later;
import static kasa.TestGui.waitDialog;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kasa.device.Fiskal;
import kasa.device.FiskalPortos;
import kasa.library.TngConnection;
import kasa.swing.component.TngList;
import kasa.swing.component.TngListItemLeftRight;

/** The start's commands solo, dodatocne, doklad and potvrdenka through Kasa.run. */
class KasaCommandsTest {

    static final String SOLO = "Ukončenie dobitia mobilu";

    TngConnection con;

    @BeforeEach
    void setUp() throws Exception {
        con = TestDb.open();
        TestDb.exec("INSERT INTO pokladnik VALUES('admin','Admin')");
        // KasaShare.pokladnik is loaded from the row just inserted, so every command runs under
        // this cashier.
        KasaShare.pokladnik = Pokladnik.loadByLogin(con, "admin");
        // H and K are the payment codes that the dialogs later list as Hotovosť and Karta.
        TestDb.exec("INSERT INTO platbydef(kod,nazov,druh) VALUES('H','Hotovosť','H'),('K','Karta','K')");
        // MT is the only goods item; its znacka value is what the terminal receipt shows after EAN
        // in the solo test.
        TestDb.exec("INSERT INTO tovary(xx,nazov,mj,tovskup,znacka,sadzbadph) VALUES('MT','Telekom kredit','ks','MOBIL','TELEKOM',23)");
    }

    static void run(String... args) throws Exception {
        Kasa.run(args);
    }

    long count(String sqlFromWhere) throws Exception {
        // sqlFromWhere is appended as it is, so the caller passes the FROM clause and any WHERE.
        // count(*) comes back as a Number of a driver-dependent type, hence longValue.
        return ((Number) con.queryObject("SELECT count(*) " + sqlFromWhere)).longValue();
    }

    Voucher stored() throws Exception {
        Voucher v = new Voucher();
        // Reads the xx of the stored header; each test keeps at most one voucher, so this is the
        // one just saved.
        assertTrue(v.load(con, (String) con.queryObject("SELECT xx FROM pckasadokh")));
        return v;
    }

    static JTextField field(JDialog d, String text) {
        // Finds a showing text field by its exact text, which is how the tests check the values a
        // dialog shows.
        return find(d, JTextField.class, f -> f.isShowing() && text.equals(f.getText()));
    }

    @Test
    void soloTopsUpSavesAndIssuesCashIn() throws Throwable {
        // The GUI script starts before run, which waits in the dialog until the script clicks OK.
        var ui = later(() -> click(waitDialog(SOLO), "OK"));   // cash for the whole amount
        // The amount is given with a decimal comma, and it must end up as 7.50 in the stored
        // payment.
        run("solo", "MT", "7,50");
        ui.join();

        Voucher v = stored();
        assertEquals('K', v.typdokladu);
        assertNull(v.poznamka);                               // topped up at once: no "not confirmed" note
        // compareTo ignores scale, so a stored 7.5 also passes, unlike with equals.
        assertEquals(0, new BigDecimal("7.50").compareTo(v.platby.get(0).suma));
        // The item's vyrcislo holds the authorization code wrapped as {AC:digits}. The regex
        // extracts the digits, and if the form differs it leaves the text unchanged, which the
        // next assert catches.
        String ac = v.get(0).vyrcislo.replaceAll("^\\{AC:(\\d+)\\}$", "$1");
        assertTrue(ac.matches("\\d+"), v.get(0).vyrcislo);
        // The same code links the voucher to its receipt row in pcterminaldok.
        String receipt = (String) con.queryObject("SELECT telo FROM pcterminaldok WHERE ac='" + ac + "'");
        assertTrue(receipt.contains("EAN: TELEKOM\nSUMA: 7.50 EUR"), receipt);

        // pdfLoadAsBase64 of the FiskalPortos module returns Base64 that decodes to UTF-8 text the
        // test can search.
        String text = new String(Base64.getDecoder().decode(((FiskalPortos) KasaShare.fiskal).pdfLoadAsBase64(v.xx)), StandardCharsets.UTF_8);
        assertTrue(text.contains("VKLAD\nTelekom kredit\nAutorizačný kód: " + ac + "\nVariabilný symbol: " + v.faktvs + "\nSUMA: 7.50"), text);
        // A positive dandoklad and a bkp in the printed text show that the document was
        // fiscalized.
        assertTrue(v.dandoklad > 0 && text.contains("Doklad č. " + v.dandoklad) && text.contains(v.bkp), text);
    }

    @Test
    void soloFailuresKeepTheDialog() throws Throwable {
        // One script answers all three runs in order: two messages for bad input, then the dialog
        // for amount 0.
        var ui = later(() -> {
            // An unknown item code and a non-numeric amount end in a message only, with no dialog
            // to close.
            assertTrue(answer("OK").contains("Položka XX neexistuje"));
            assertTrue(answer("OK").contains("Suma abc nie je číslo"));
            JDialog d = waitDialog(SOLO);
            click(d, "OK");                                   // the stand-in refuses amount 0
            assertTrue(answer("OK").contains("Dobitie mobilu TELEKOM sumou 0,00 neprebehlo"));
            // After a failed top-up the dialog stays open, so the user can retry or cancel.
            assertTrue(d.isShowing());
            click(d, "Zrušiť");                               // nothing topped up: closes
        });
        run("solo", "XX", "5");
        run("solo", "MT", "abc");
        run("solo", "MT", "0");
        ui.join();
        // None of the three runs stored a voucher.
        assertEquals(0, count("FROM pckasadokh"));

        TestDb.exec("ALTER TABLE pckasadoki RENAME TO pckasadoki_x");   // the save fails after the top-up
        ui = later(() -> {
            JDialog d = waitDialog(SOLO);
            click(d, "OK");
            assertTrue(answer("OK").contains("sa nepodarilo uložiť"));
            click(d, "Zrušiť");
            // Once money has gone through the terminal, cancelling is refused with this message
            // and the dialog stays open.
            assertEquals("Vykonané dobitie mobilu sa už nedá zrušiť", answer("OK"));
            // The table is restored inside the script, before the second OK, so the retry can
            // save.
            TestDb.exec("ALTER TABLE pckasadoki_x RENAME TO pckasadoki");
            click(d, "OK");                                   // saves without a second top-up
        });
        run("solo", "MT", "5");
        ui.join();
        // Exactly one item row and one terminal operation without an error show that the retry
        // reused the first top-up.
        assertEquals(1, count("FROM pckasadoki"));
        assertEquals(1, count("FROM pcterminaldok WHERE operacia='Dobitie mobilu' AND chyba IS NULL"));
        assertTrue(stored().bkp != null);
    }

    @Test
    void dodatocneCompletesTheFiscalDocumentOnce() throws Throwable {
        // The module is kept here and put back after the first run, so that dodatocne can
        // fiscalize.
        Fiskal fiskal = KasaShare.fiskal;
        KasaShare.fiskal = null;                              // saved without fiscal data
        var ui = later(() -> {
            JDialog d = waitDialog(SOLO);
            click(d, "OK");
            assertTrue(answer("OK").contains("nebola vytlačená"));    // the terminal's receipt
            assertTrue(answer("OK").contains("nebol fiškalizovaný")); // the dialog stays open
            click(d, "Zrušiť");
            // Cancelling asks about the document that was not printed, and the script answers Áno.
            assertTrue(answer("Áno").contains("nebol vytlačený"));
        });
        run("solo", "MT", "5");
        ui.join();
        Voucher v = stored();
        assertNull(v.bkp);
        KasaShare.fiskal = fiskal;

        ui = later(() -> {
            JDialog d = waitDialog(Voucher.DODATOCNE_OPERATION_NAME);
            assertFalse(find(d, JComboBox.class, null).isEnabled());   // payments frozen
            TngListItemLeftRight p = (TngListItemLeftRight) find(d, TngList.class, null).getListModel().get(0);
            // The list shows the stored cash payment of 5, formatted with a decimal comma.
            assertEquals("Hotovosť 5,00", p.leftText + " " + p.rightText);
            click(d, "OK");
        });
        run("dodatocne", "solo", v.xx);
        ui.join();
        Voucher f = stored();
        // dandoklad, bkp and fik all set show that the completion filled in the fiscal data.
        assertTrue(f.dandoklad > 0 && f.bkp != null && f.fik != null);

        // Fiscalized in the module but the data was not stored: no second receipt number.
        for (String kind : new String[] {"mobil", "abon"}) {
            // Each kind starts from cleared header fields while the module still holds the
            // document, so dodatocne must fetch its data rather than issue a new number.
            TestDb.exec("UPDATE pckasadokh SET dandoklad=0,bkp=NULL,fik=NULL,dfisk=NULL WHERE xx=?", v.xx);
            ui = later(() -> click(waitDialog(Voucher.DODATOCNE_OPERATION_NAME), "OK"));
            run("dodatocne", kind, v.xx);
            ui.join();
            Voucher g = stored();
            // Joining the three values compares them all in one assert: the same number, bkp and
            // fik as the first completion.
            assertEquals(f.dandoklad + f.bkp + f.fik, g.dandoklad + g.bkp + g.fik);
        }
    }

    @Test
    void dokladShowsTheStoredHeader() throws Throwable {
        // zmazany is 'A' here, and every listed field is expected in Design.COLOR_DELETED.
        TestDb.exec("INSERT INTO pckasadokh(xx,cdok,datum,cas,typdokladu,flgdph,suma,zaokruhlenie,poznamka,faktvs,faktura,dandoklad,dfisk,"
                + "bkp,fik,kasa_2,pokladnik,coopkarta,zmazany) VALUES('D1',42,DATE '2024-03-01',TIMESTAMP '2024-03-02 10:15:00','A','A',12.34,"
                + "0.01,'Pozn','2403010001','FA-7',15,TIMESTAMP '2024-03-02 10:16:00','BKP-1','FIK-1','K1','admin','C-99','A')");
        // Cash 10 plus card 2.35 makes 12.35, which equals the header suma 12.34 plus zaokruhlenie
        // 0.01 and is the sum the dialog shows.
        TestDb.exec("INSERT INTO pckasadokp(xx,doklad,poradie,platba,suma,ac) VALUES('P1','D1',0,'H',10,NULL),('P2','D1',1,'K',2.35,'777')");
        // cenabdph 10.03252 is 12.34 divided by 1.23, and sumabdph is that value rounded to 10.03.
        TestDb.exec("INSERT INTO pckasadoki(xx,doklad,poradie,tovar,mnozstvo,sadzbadph,flgdph,cena,suma,cenabdph,sumabdph) "
                + "VALUES('I1','D1',0,'MT',1,23,'A',12.34,12.34,10.03252,10.03)");
        var ui = later(() -> {
            JDialog d = waitDialog("Doklad");
            // Each text must match a whole field exactly; some fields join two values with a
            // vertical bar.
            for (String s : new String[] {"42 s DPH", "01.03.2024 | 02.03.2024 10:15:00", "Admin (admin)", "15 | 02.03.2024 10:16:00", "K1",
                    "BKP-1", "FIK-1", "Coop karta: C-99", "FA-7", "2403010001", "Pozn", "12,35"})
                assertEquals(Design.COLOR_DELETED, field(d, s).getForeground(), s);
            // The label of a value this voucher does not have is not shown.
            assertFalse(find(d, JLabel.class, l -> "Špec. symbol".equals(l.getText())).isShowing());
            TngList<?> list = find(d, TngList.class, null);
            // Index 1 is the card payment, the one stored with poradie 1.
            TngListItemLeftRight p = (TngListItemLeftRight) list.getListModel().get(1);
            assertEquals("Karta 2,35", p.leftText + " " + p.rightText);
            // A synthetic right-button press with popupTrigger true opens the payment's details,
            // which appear as a message.
            TestGui.onEdt(() -> list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true,
                    MouseEvent.BUTTON3)));
            assertTrue(answer("OK").contains("Platba: K - Karta\nDruh: K - Bankov"));
            JTextField sum = field(d, "12,35");                  // the sum's details: the VAT breakdown
            TestGui.onEdt(() -> sum.dispatchEvent(new MouseEvent(sum, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true,
                    MouseEvent.BUTTON3)));
            // This is the popup item of the read-only sum field, whose TngDetailable supplies the
            // VAT breakdown.
            click(d, "Podrobnosti");
            String details = answer("OK");
            // The breakdown shows the 23% rate with flag A and the item's total with VAT, 12,34,
            // not the 12,35 that was paid.
            assertTrue(details.contains("23% A") && details.contains("S DPH: 12,34"), details);
            click(d, "OK");
        });
        run("doklad", "D1");
        ui.join();
    }

    @Test
    void potvrdenkaShowsAndPrintsTheReceipt() throws Throwable {
        // A random body makes the later check of tlac.txt match only this receipt.
        String body = "TERMINAL " + UUID.randomUUID() + "\nZAMIETNUTÉ";
        // The error text, AC and export column of this row make up the status line checked in the
        // dialog.
        TestDb.exec("INSERT INTO pcterminaldok VALUES('T1',TIMESTAMP '2024-03-02 10:15:00','Dobitie mobilu','admin',?,'Zamietnuté','123',SYSDATE)", body);
        var ui = later(() -> {
            JDialog d = waitDialog("Potvrdenka platobného terminálu");
            for (String s : new String[] {"02.03.2024 10:15:00", "Dobitie mobilu", "Admin (admin)", "Chyba: Zamietnuté, AC: 123, exportované"})
                field(d, s);
            JTextArea text = find(d, JTextArea.class, a -> body.equals(a.getText()));
            // A receipt with an error is shown in the warning color.
            assertEquals(Design.COLOR_WARNING, text.getForeground());
            click(d, "Tlačiť");
            // This message comes from the second run with NONE, which starts after printing has
            // ended the first run.
            assertTrue(answer("OK").contains("Chyba pri načítaní potvrdenky\nPotvrdenka už neexistuje"));
        });
        run("potvrdenka", "T1");
        // The printed text lands in portos/tlac.txt, which must contain the random body.
        assertTrue(Files.readString(Path.of("portos", "tlac.txt")).contains(body));
        run("potvrdenka", "NONE");                            // only the message, no dialog
        ui.join();
    }

    @Test
    void missingVoucherIsTold() {
        // Both commands throw for an unknown voucher instead of opening a dialog, so no GUI script
        // is needed.
        for (String[] a : new String[][] {{"doklad", "NONE"}, {"dodatocne", "solo", "NONE"}})
            assertEquals("Doklad NONE neexistuje", assertThrows(Exception.class, () -> Kasa.run(a)).getMessage());
    }
}
