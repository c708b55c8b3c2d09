/*
 * Tests VoucherItem pricing and Voucher storage on a database from TestDb.open. Before each test
 * it is filled with two goods, four price rows, a group discount and a pre-warranty discount
 * table. priced creates an item and applies the price that findCena picks, and eq compares amounts
 * by value. The last test saves a voucher with items, an extra discount and two payments, loads it
 * back field by field, checks document numbering and stores fiscal data.
 */
package kasa;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kasa.device.FiskalDocResult;
import kasa.device.FiskalVat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;

/** Item pricing through VoucherItem as the program creates items, and a voucher saved and loaded. */
class VoucherTest {
    private TngConnection con;
    /**
     * Taken once per instance, and JUnit creates an instance per test, so every date-based price
     * row within one test uses the same day.
     */
    private final Date today = KasaUtilities.calcDateUctAcutal();

    @BeforeEach
    void data() throws Exception {
        con = TestDb.open();
        String goods = "INSERT INTO tovary(xx,nazov,tovskup,balenie,sadzbadph,zarzlav,jedlososebou,lencele) VALUES(?,?,?,?,?,?,?,?)";
        // T1 is in group POTR with pre-warranty row Z1, packs of 6, 20 % VAT and whole quantities
        // only; T2 is a 5 % VAT dish that may be taken away.
        TestDb.exec(goods, "T1", "Syr", "POTR", 6, 20, "Z1", null, "A");
        TestDb.exec(goods, "T2", "Polievka", "JEDLO", 0, 5, null, "A", null);
        String price = "INSERT INTO cennik(xx,censkup,tovar,platod,platdo,akcia,cenasdph,cenabdph,zlavatyp,zlavaakcia,zlavabal) VALUES(?,'1',?,?,?,?,?,?,'B',?,?)";
        // C1 is T1's regular 12.00 from 2000 with no end. C2 is promo AK from today at 10.00, with
        // 8.33 without VAT, a 10 % promo and a 5 % package discount. C3 is an expired promo, and
        // C4 is the soup at 3.00.
        TestDb.exec(price, "C1", "T1", java.sql.Date.valueOf("2000-01-01"), null, null, 12, null, null, null);
        TestDb.exec(price, "C2", "T1", TngConnection.getSqlDateOnly(today), null, "AK", 10, new BigDecimal("8.33"), 10, 5);
        TestDb.exec(price, "C3", "T1", java.sql.Date.valueOf("2000-01-01"), java.sql.Date.valueOf("2001-01-01"), "OLD", 5, null, null, null);
        TestDb.exec(price, "C4", "T2", java.sql.Date.valueOf("2000-01-01"), null, null, 3, null, null, null);
        // Customer group VO gets 12 % on goods group POTR; Z1 gives 20 % within 30 days and 25 %
        // within 10 days of the warranty date.
        TestDb.exec("INSERT INTO skzlav VALUES('VO','POTR',12)");
        TestDb.exec("INSERT INTO c_skzarzlav(xx,dni1,dni2,zlava1,zlava2) VALUES('Z1',30,10,20,25)");
    }

    private static void eq(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "8.00" matches 8.0 or 8.000.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    private VoucherItem priced(String kod, int mn, String odbskup) throws Exception {
        VoucherItem vi = VoucherItem.create(kod, new BigDecimal(mn), "1");
        // findCena looks up price group 1 on today's date; setCena then applies the discounts,
        // including the one for customer group odbskup.
        vi.setCena(vi.tovar.findCena(con, "1", today, null, null), 'A', null, false, odbskup, today);
        return vi;
    }

    @Test
    void priceListPromoPackageGroupAndPreWarrantyDiscounts() throws Exception {
        VoucherItem vi = priced("T1", 1, null);
        assertEquals("AK", vi.akcia);                        // valid promo before regular, expired one skipped
        eq("9.00", vi.cena);                                 // promo 10 %
        vi.changeMnozstvo(new BigDecimal(6));                // whole package: 10 + 5 %
        eq("8.50", vi.cena);
        // 6 × 8.50 = 51.00.
        eq("51.00", vi.suma);
        eq("8.80", priced("T1", 1, "VO").cena);               // group 12 % beats promo 10 %
        vi = VoucherItem.create("T1", BigDecimal.ONE, "1");
        vi.zaruka = TngUtilities.dateAddDays(today, 20);     // within 30 days: 20 %
        vi.setCena(vi.tovar.findCena(con, "1", today, null, null), 'A', null, false, null, today);
        // 10.00 less 20 % alone gives 8.00, so the promo's 10 % is not added on top of the
        // pre-warranty discount.
        eq("8.00", vi.cena);
        vi.zaruka = TngUtilities.dateAddDays(today, 5);      // smallest threshold 10 days: 25 %
        vi.setCena(vi.tovar.findCena(con, "1", today, null, null), 'A', null, false, null, today);
        eq("7.50", vi.cena);
        // No price rows exist for price group 2, so findCena gives null.
        assertNull(vi.tovar.findCena(con, "2", today, null, null));
    }

    @Test
    void discountTypesManualAndBindingPrices() throws Exception {
        VoucherItem vi = VoucherItem.create("T1", BigDecimal.ONE, "1");
        vi.zaruka = TngUtilities.dateAddDays(today, 20);     // item discount 20, document discount 10
        VoucherCena c = vi.tovar.findCena(con, "1", today, null, null);
        // Starting from 10.00 with item discount 20 % and document discount 10 %: B and F give
        // 8.00 (the item's 20 %), C gives 7.00 (both added, 30 %), D gives 9.00 (the document's),
        // E gives 7.20 (both in turn, 10 × 0.8 × 0.9) and A gives 10.00 (none).
        String[][] cases = {{"B", "8.00"}, {"C", "7.00"}, {"D", "9.00"}, {"E", "7.20"}, {"F", "8.00"}, {"A", "10.00"}};
        for (String[] k : cases) {
            c.zlavaTyp = k[0].charAt(0);
            // The same VoucherCena is reused with only zlavaTyp changed; type A giving 10.00 shows
            // the earlier runs leave nothing behind.
            vi.setCena(c, 'A', BigDecimal.TEN, false, null, today);
            eq(k[1], vi.cena);
        }
        vi.setCena(c, 'A', BigDecimal.TEN, true, null, today);
        eq("10.00", vi.cena);                                // discounts cancelled

        vi = priced("T1", 1, null);
        vi.changeCenaAndZlavaTyp(new BigDecimal("11"), 'A');
        vi.changeMnozstvo(new BigDecimal(6));                // manual price is not repriced
        eq("11.00", vi.cena);
        vi.changeZlava(new BigDecimal("50"), 'B');
        // 50 % off the manual 11.00 gives 5.50, and 6 × 5.50 = 33.00.
        eq("5.50", vi.cena);
        eq("33.00", vi.suma);

        VoucherItem ret = VoucherItem.createRetpackItem(vi.tovar, new BigDecimal("0.15"), 3, "RP1");
        ret.changeMnozstvo(new BigDecimal(-4));
        // -4 × 0.15 = -0.60; a negative quantity is accepted for this item.
        eq("-0.60", ret.suma);
        ret.recalcCenaBezDph('A');
        eq("0.15", ret.cenaBezDph);                          // binding price keeps its price without VAT
    }

    @Test
    void pricesWithoutVatTakeawayAndWholeQuantities() throws Throwable {
        VoucherItem vi = priced("T1", 1, null);
        vi.recalcCenaBezDph('B');                            // from the price list 8.33 less 10 %
        // 7.497 is not rounded to cents.
        eq("7.497", vi.cenaBezDph);
        vi.recalcCenaBezDph('A');                            // from the rate: 9.00 / 1.20
        eq("7.50", vi.cenaBezDph);

        VoucherItem soup = priced("T2", 1, null);
        assertTrue(soup.jedloSoSebouIsPossible(today));
        soup.jedloSoSebouChangeTax(today, true);
        // Takeaway swaps the 5 % rate for 19 %, but the total with VAT stays 3.00.
        eq("19", soup.sadzbaDph);
        eq("3.00", soup.suma);
        // Once switched, takeaway is no longer offered until the item is switched back.
        assertFalse(soup.jedloSoSebouIsPossible(today));
        soup.jedloSoSebouChangeTax(today, false);
        eq("5", soup.sadzbaDph);

        // T1 accepts 2.000, a whole number despite its scale, while the soup has no whole-number
        // rule and accepts 1.5.
        assertTrue(vi.validateMn(new BigDecimal("2.000")));
        assertTrue(soup.validateMn(new BigDecimal("1.5")));
        // The refusal opens a message box that blocks until answered, so the steps thread presses
        // OK and checks its text.
        var ui = TestGui.later(() -> assertTrue(TestGui.answer("OK").contains("celo\u010d\u00edseln\u00e9")));
        assertFalse(vi.validateMn(new BigDecimal("1.5")));
        ui.join();
    }

    @Test
    void voucherSavedLoadedAndFiscalized() throws Exception {
        TestDb.exec("INSERT INTO pokladnik VALUES('admin','Anna')");
        TestDb.exec("INSERT INTO platbydef VALUES('H','Hotovos\u0165','H',1),('K','Karta','K',2)");
        // The cashier is loaded again because TestDb.open ran before this row existed.
        KasaShare.pokladnik = Pokladnik.loadByLogin(con, "admin");
        Voucher v = new Voucher();
        v.newVoucher();
        v.add(priced("T1", 2, null));
        v.add(priced("T2", 1, null));
        VoucherExtraZlava z = new VoucherExtraZlava();
        // The extra discount is linked to the first item by its xx; createMapExtraZlavyXX later
        // groups such discounts by that link.
        z.vazbaXx = v.get(0).xx;
        z.extraKod = "*B1";
        z.sumaZlava = new BigDecimal("-1.00");
        v.extraZlavy.add(z);
        v.changeTypDokladuAndRecalcAll('A');
        v.poznamka = "Pozn";
        // 2 × 9.00 + 3.00 = 21.00, matched by the payments of 10 and 11.
        v.suma = v.calcSuma();
        v.createNewVs();
        VoucherPlatba cash = new VoucherPlatba(new PlatbaDef("H", "Hotovos\u0165", 'H'), new BigDecimal("10"));
        VoucherPlatba card = new VoucherPlatba(new PlatbaDef("K", "Karta", 'K'), new BigDecimal("11"));
        card.authCode = "AC1";
        v.platby.add(cash);
        v.platby.add(card);
        v.setNewHeaderBeforeSave(con);
        v.saveAndCommit(con);

        Voucher w = new Voucher();
        assertTrue(w.load(con, v.xx));
        assertEquals(1, w.cdok);
        assertEquals(v.faktvs, w.faktvs);
        assertEquals("Pozn", w.poznamka);
        assertEquals("Anna (admin)", w.pokladnik.toString());
        eq("21.00", w.suma);
        // dandoklad is 0 until fiscal data is stored.
        assertEquals(0, w.dandoklad);
        assertEquals(2, w.count());
        for (int i = 0; i < 2; i++) {
            VoucherItem a = v.get(i), b = w.get(i);
            assertEquals(a.xx, b.xx);
            assertEquals(a.tovar.kod, b.tovar.kod);
            eq(a.mnozstvo.toString(), b.mnozstvo);
            eq(a.cena.toString(), b.cena);
            eq(a.sumaBezDph.toString(), b.sumaBezDph);
            assertEquals(a.akcia, b.akcia);
        }
        assertEquals(2, w.platby.size());
        assertEquals("Karta", w.platby.get(1).getName());
        assertTrue(w.platby.get(1).isTerminalBankCard());
        eq("10", w.platby.get(0).suma);
        assertEquals(2, w.vats.size());
        for (int i = 0; i < 2; i++) {
            FiskalVat a = v.vats.get(i), b = w.vats.get(i);
            eq(a.sadzba.toString(), b.sadzba);
            eq(a.bdph.toString(), b.bdph);
            eq(a.dan.toString(), b.dan);
            eq(a.sdph.toString(), b.sdph);
        }
        eq("18.00", w.vats.get(0).sdph);                     // 2 x 9.00 at 20 %
        eq("15.00", w.vats.get(0).bdph);
        assertEquals(w.get(0).xx, w.createMapExtraZlavyXX().get(w.get(0).xx).get(0).vazbaXx);
        assertFalse(new Voucher().load(con, "NONE"));

        Voucher next = new Voucher();
        next.newVoucher();
        next.createNewVs();
        // Each createNewVs takes the next number, one above the voucher saved before.
        assertEquals(Long.parseLong(v.faktvs) + 1, Long.parseLong(next.faktvs));

        FiskalDocResult r = new FiskalDocResult();
        r.dandoklad = 15;
        r.bkp = "BKP-1";
        r.fik = "FIK-1";
        r.dfisk = new Date();
        r.kasa_2 = "TEST";
        w.vystup = "PRINTER";
        // Fiscal data is written and committed on its own, and a fresh load must return every
        // field, with the date equal to the millisecond.
        w.saveFiscalDataAndCommit(con, r);
        Voucher f = new Voucher();
        f.load(con, v.xx);
        assertEquals(15, f.dandoklad);
        assertEquals("BKP-1", f.bkp);
        assertEquals("FIK-1", f.fik);
        assertEquals("TEST", f.kasa_2);
        assertEquals("PRINTER", f.vystup);
        assertEquals(r.dfisk.getTime(), f.dfisk.getTime());
    }
}
