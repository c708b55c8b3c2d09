/*
 * Drives two Swing dialogs: a PanelPlatby payment panel hosted in a modal window, and the
 * PanelCennikSelect price-list picker. A TestGui.later thread waits for each dialog, edits it on
 * the EDT, clicks buttons and answers message boxes. Meanwhile the test thread blocks in the modal
 * call, and join then waits for the UI thread to finish before the results are checked.
 */
package kasa.panel;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import kasa.TestDb;
import kasa.TestGui;
import kasa.Voucher;
import kasa.WindowDialog;
import kasa.library.TngConnection;
import kasa.panel.table.PanelCennikSelect;
import kasa.swing.TngPanel;
import kasa.swing.component.TngTextField;
import kasa.swing.table.TngTable;

/** PanelPlatby in a payment dialog and PanelCennikSelect. */
class VoucherDialogsTest {

    @Test
    void paymentsMustCoverTheAmountChangeOnlyFromCash() throws Throwable {
        TestDb.open();
        // Three payment kinds: cash, card and a Coop bonus kind, which the panel leaves out of its
        // combo.
        TestDb.exec("INSERT INTO platbydef VALUES('H','Hotovos\u0165','H',1),('K','Karta','K',2),('CB','Coop bonus','B',3)");
        Voucher v = new Voucher();
        v.newVoucher();
        PanelPlatby pp = new PanelPlatby();
        pp.initialize(null, true, false, true);
        // OK runs doSave, which copies the panel's payments into the voucher. A refused save keeps
        // the dialog open, so the UI thread can correct the input and press OK again.
        TngPanel host = new TngPanel() {
            @Override public boolean doSave() {
                return pp.setPlatbyToVoucher(v, null);
            }
        };
        host.setTitle("Platby");
        host.add(pp);

        // The amount to pay; the panel offers cash for all of it.
        pp.setUhrada(new BigDecimal("12.30"));
        var ui = TestGui.later(() -> {
            JDialog d = TestGui.waitDialog("Platby");
            JComboBox<?> druh = TestGui.find(d, JComboBox.class, null);
            assertEquals(2, druh.getItemCount());            // Coop kinds removed
            JTextField suma = TestGui.find(d, TngTextField.class, JTextField::isEditable);
            assertEquals("12,30", suma.getText());           // cash for the whole amount
            // 10 against 12,30 is short by 2,30, so OK is refused with that shortfall.
            TestGui.onEdt(() -> suma.setText("10"));
            TestGui.click(d, "OK");
            assertTrue(TestGui.answer("OK").contains("ch\u00fdba 2,30"));
            // Card for 20 over 12,30 is refused, because change may be given only from cash.
            TestGui.onEdt(() -> { druh.setSelectedIndex(1); suma.setText("20"); });
            TestGui.click(d, "OK");
            assertTrue(TestGui.answer("OK").contains("len z hotovosti"));
            // Cash 20 is accepted with change 20 − 12,30 = 7,70. The voucher then stores 12.30 in
            // cash, not the 20 tendered.
            TestGui.onEdt(() -> druh.setSelectedIndex(0));
            TestGui.click(d, "OK");
            assertEquals("Vyda\u0165: 7,70", TestGui.answer("OK"));
        });
        assertTrue(WindowDialog.runModal(host, 19));
        ui.join();
        assertEquals(1, v.platby.size());
        assertTrue(v.platby.get(0).platbaDef.isHotovost());
        assertEquals(0, new BigDecimal("12.30").compareTo(v.platby.get(0).suma));

        // A second run with a new amount offers cash for exactly 5, which OK accepts as is.
        pp.setUhrada(new BigDecimal("5"));
        ui = TestGui.later(() -> TestGui.click(TestGui.waitDialog("Platby"), "OK"));
        assertTrue(WindowDialog.runModal(host, 19));         // exact cash as offered
        ui.join();
        assertEquals(0, new BigDecimal("5").compareTo(v.platby.get(0).suma));
    }

    @Test
    void priceListSelectionReturnsCodeOrNull() throws Throwable {
        TngConnection con = TestDb.open();
        // Three MOBIL goods, of which only M1 and M2 get a price, plus one priced good of another
        // group. The MOBIL-filtered list therefore shows 2 rows.
        String goods = "INSERT INTO tovary(xx,nazov,tovskup) VALUES(?,?,?)";
        TestDb.exec(goods, "M1", "A kredit", "MOBIL");
        TestDb.exec(goods, "M2", "B kredit", "MOBIL");
        TestDb.exec(goods, "M3", "C bez ceny", "MOBIL");
        TestDb.exec(goods, "X1", "D iny", "INE");
        for (String kod : new String[] {"M1", "M2", "X1"})
            TestDb.exec("INSERT INTO cennik(xx,censkup,tovar,platod,cenasdph) VALUES(?,'1',?,DATE '2000-01-01',5)", kod, kod);

        var ui = TestGui.later(() -> {
            JDialog d = TestGui.waitDialog("V\u00fdber");
            TngTable t = TestGui.find(d, TngTable.class, null);
            assertEquals(2, t.getRowCount());
            // Row index 1 is M2, which the modal call returns after OK.
            TestGui.onEdt(() -> t.setRow(1));
            TestGui.click(d, "OK");
        });
        assertEquals("M2", select(con));
        ui.join();

        // Cancelling the picker makes runModal return null.
        ui = TestGui.later(() -> TestGui.click(TestGui.waitDialog("V\u00fdber"), "Zru\u0161i\u0165"));
        assertNull(select(con));
        ui.join();
    }

    private static String select(TngConnection con) {
        // Uses price group 1 and the current date, filtered to goods group MOBIL, which matches
        // the rows inserted above.
        return PanelCennikSelect.runModal(con, "V\u00fdber", true, false, false, "1", new Date(), null, null, null, null, null, "MOBIL", false);
    }
}
