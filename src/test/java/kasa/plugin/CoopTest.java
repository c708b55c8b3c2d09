/*
 * Runs the Coop integration against a CoopBonusServer started in this JVM on port 443. Before each
 * test the server data is reloaded and a fresh database gets a cashier, four priced goods and the
 * cash, Coop discount, gift card and Coop bonus payment kinds. Tests cover code checks, card
 * lookups, bonus coupons scanned alone or taken as payments, and reservations on loyalty and gift
 * cards. They also cover sending saved vouchers, including ones left pending while the server was
 * stopped. A second thread answers message boxes through answering and leaves their texts in text
 * for the assertions.
 */
package kasa.plugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import coopbonus.CoopBonusServer;
import kasa.KasaShare;
import kasa.PlatbaDef;
import kasa.Pokladnik;
import kasa.TestDb;
import kasa.TestGui;
import kasa.Voucher;
import kasa.VoucherExtraZlava;
import kasa.VoucherItem;
import kasa.VoucherPlatba;
import kasa.device.FiskalDocResult;
import kasa.library.TngConnection;

/** Coop against the server stand-in, started in this JVM on port 443 (pom.xml passes the hosts file and trust store). */
@Timeout(value = 60, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CoopTest {

    /**
     * Card numbers the server data knows: a member card, a customer card and a card outside its
     * payout period.
     */
    private static final String MEMBER = "9990000000011", CUSTOMER = "9990000000028", NO_PAYOUT = "9990000000059";
    private static CoopBonusServer server;
    /**
     * Texts of the message boxes answered during the last answering call, one per line.
     */
    private static String text;
    private TngConnection con;

    /**
     * Pads to exactly 40 characters. For example, BON-KUPON5- (11 characters) gets 29 zeros, and
     * isBonusCode rejects 41.
     */
    private static String bon(String name) {
        String s = "BON-" + name + "-";
        return s + "0".repeat(40 - s.length());
    }

    /**
     * Pads gift card codes to 44 characters. isDcardCode also accepts up to two extra characters,
     * but not three.
     */
    private static String dcard(String name) {
        String s = "BONDK-" + name + "-";
        return s + "0".repeat(44 - s.length());
    }

    @BeforeAll
    static void startServer() throws Exception {
        server = new CoopBonusServer(CoopBonusServer.loadData(null));
        server.start(443, CoopBonusServer.KEYSTORE);
        // These static switches are shared by every test, and stopServer turns Coop back off.
        Coop.coopEnabled = Coop.bonusEnabled = Coop.testMode = Coop.messagesEnabled = true;
        Coop.logEnabled = Coop.errosReduced = false;
    }

    @AfterAll
    static void stopServer() {
        server.stop();
        Coop.coopEnabled = Coop.bonusEnabled = false;
    }

    @BeforeEach
    void db() throws Exception {
        // Reloads server data so that reservations, used bonuses and uploads from an earlier test
        // do not carry over.
        server.load(CoopBonusServer.loadData(null));
        con = TestDb.open();
        TestDb.exec("INSERT INTO pokladnik(login,meno) VALUES('admin','Admin')");
        KasaShare.pokladnik = Pokladnik.loadByLogin(con, "admin");
        goods("JOG", "Jogurt", "8580000000202", "0.60");
        goods("KAVA", "Káva", "8580000000301", "2.50");
        goods("VINO", "Víno", "8580000000400", "20.00");
        goods("HRN", "Hrnček", "8580000000101", "4.00");
        for (String p : new String[] {"H,Hotovosť,H", "Z,Coop zľava,Z", "D,Darčeková karta,D", "B,Coop Bonus,B"}) {
            String[] f = p.split(",");
            TestDb.exec("INSERT INTO platbydef(kod,nazov,druh) VALUES(?,?,?)", f[0], f[1], f[2]);
        }
        // A zero minimum non-discount payment lets discounts cover the whole sum, until
        // bonusAsPayment raises it.
        KasaShare.config.minDoplatokTalosZlava = BigDecimal.ZERO;
    }

    private static void goods(String kod, String nazov, String ean, String cena) throws Exception {
        TestDb.exec("INSERT INTO tovary(xx,nazov,mj,sadzbadph) VALUES(?,?,'ks',20)", kod, nazov);
        TestDb.exec("INSERT INTO tovbarcode(kod,barcode,hlavny) VALUES(?,?,'A')", kod, ean);
        TestDb.exec("INSERT INTO cennik(xx,censkup,tovar,platod,cenasdph) VALUES(?,'1',?,DATE '2000-01-01',?)", kod, kod, new BigDecimal(cena));
    }

    /** Calls call while another thread presses the buttons on the message boxes in order; their texts go to text. */
    private static <T> T answering(Callable<T> call, String... buttons) throws Throwable {
        // Filled by the UI thread and read only after join, so text is complete when the
        // assertions run.
        StringBuilder sb = new StringBuilder();
        TestGui.Later ui = TestGui.later(() -> {
            for (String b : buttons) {
                sb.append(TestGui.answer(b)).append('\n');
            }
        });
        // The call runs on this thread and blocks on message boxes that the other thread answers.
        // finally still joins and sets text when the call throws.
        try {
            return call.call();
        } finally {
            ui.join();
            text = sb.toString();
        }
    }

    private Voucher voucher(char typ, Object... items) throws Exception {
        Voucher v = new Voucher();
        v.newVoucher();
        for (int i = 0; i < items.length; i += 2) {
            // Items alternate code and integer quantity. Each item gets the price found for the
            // voucher's price group today.
            VoucherItem vi = VoucherItem.create((String) items[i], new BigDecimal((Integer) items[i + 1]), v.censkup);
            vi.setCena(vi.tovar.findCena(con, v.censkup, new Date(), null, null), 'A', null, false, null, new Date());
            v.add(vi);
        }
        // The voucher type is set after the items, which are then recalculated, and suma is
        // computed from the lines.
        v.changeTypDokladuAndRecalcAll(typ);
        v.suma = v.calcSuma();
        return v;
    }

    private static PlatbaDef def(char druh) {
        return new PlatbaDef(String.valueOf(druh), PlatbaDef.getDruhName(druh), druh);
    }

    /** Saves the voucher as printed by the fiscal module; payments get their card code and secret as stored. */
    private Voucher savePrinted(Voucher v, String... cardAndAc) throws Exception {
        v.setNewHeaderBeforeSave(con);
        v.saveAndCommit(con);
        // Payment triples of payment code, card code and authorization code, written into
        // pckasadokp after the save.
        for (int i = 0; i < cardAndAc.length; i += 3) {
            TestDb.exec("UPDATE pckasadokp SET kartakod=?,ac=? WHERE doklad=? AND platba=?", cardAndAc[i + 1], cardAndAc[i + 2], v.xx, cardAndAc[i]);
        }
        FiskalDocResult r = new FiskalDocResult();
        // A fiscal cash-in/out document supplies bkp and fik. The voucher is then reloaded, so
        // tests see the stored values.
        KasaShare.fiskal.cashInOut(v.xx, v.suma, "test", r);
        v.saveFiscalDataAndCommit(con, r);
        Voucher loaded = new Voucher();
        assertTrue(loaded.load(con, v.xx));
        return loaded;
    }

    private Object dwhexport(Voucher v) throws Exception {
        return con.queryObject("SELECT dwhexport FROM pckasadokh WHERE xx='" + v.xx + "'");
    }

    @Test
    void testConnectionAndLog() throws Throwable {
        Path log = Path.of("log", "bonus.log");
        // Only bytes this test appends are read, because bonus.log may hold earlier output.
        long before = Files.exists(log) ? Files.size(log) : 0;
        Coop.testConnection(true, true);
        byte[] all = Files.readAllBytes(log);
        String logged = new String(all, (int) before, all.length - (int) before, StandardCharsets.UTF_8);
        assertTrue(logged.contains("https://bonusservice-test.example:443/v16/CheckRegisterPWD\nTOKEN: [NONE]\n{\"cashRegisterCode\":\"TEST-CASH-REGISTER-CODE\""), logged);
        assertTrue(logged.contains("Odpoveď 200"), logged);
        long size = Files.size(log);
        // With the second flag false nothing is logged, so the file size is unchanged.
        Coop.testConnection(true, false);
        assertEquals(size, Files.size(log));
        // The live register code is the fiscal module's ("TEST"), which the server does not know.
        Exception e = assertThrows(Exception.class, () -> Coop.testConnection(false, false));
        assertTrue(e.getMessage().contains("Kombinácia kód pokladne a heslo neexistuje [-203]"), e.getMessage());
    }

    @Test
    void codeTests() {
        assertTrue(Coop.isBonusCode(bon("KUPON5")));
        // 41 characters is not a bonus code, nor is a gift card code cut to 40.
        assertFalse(Coop.isBonusCode(bon("KUPON5") + "1"));
        assertFalse(Coop.isBonusCode(dcard("NOVA").substring(0, 40)));
        assertTrue(Coop.isDcardCode(dcard("NOVA")));
        assertTrue(Coop.isDcardCode(dcard("NOVA") + "12"));
        assertFalse(Coop.isDcardCode(dcard("NOVA") + "123"));
        assertTrue(Coop.isCardCode(MEMBER));
        assertFalse(Coop.isCardCode("8990000000011"));
        // With Coop off no code is recognized. The flag is restored for the other tests.
        Coop.coopEnabled = false;
        assertFalse(Coop.isCardCode(MEMBER));
        assertFalse(Coop.isBonusCode(bon("KUPON5")));
        Coop.coopEnabled = true;
    }

    @Test
    void cardCheck() throws Throwable {
        // Card details come from the server. A customer card has no share balance and no Coop
        // output.
        CoopCard m = Coop.cardScannedWithWait(MEMBER);
        assertEquals("Ján Novák", m.meno);
        assertEquals("Členská", m.typ);
        assertEquals("Bratislava", m.region);
        assertEquals(new BigDecimal("1520.40"), m.obrat);
        assertEquals(new BigDecimal("25.00"), m.zostatokZlava);
        assertEquals(new BigDecimal("12.50"), m.zostatokPodiel);
        assertTrue(m.vystupCoop && m.vystupTlac);
        CoopCard c = Coop.cardScannedWithWait(CUSTOMER);
        assertEquals("Zákaznícka", c.typ);
        assertEquals(new BigDecimal("8.00"), c.zostatokZlava);
        assertNull(c.zostatokPodiel);
        assertFalse(c.vystupCoop);
        assertFalse(Coop.cardScannedWithWait(NO_PAYOUT).vystupTlac);

        // Unknown, duplicate and retired cards each give a message and null.
        assertNull(answering(() -> Coop.cardScannedWithWait("9990000000066"), "OK"));
        assertEquals("Coop karta 9990000000066 neexistuje\n", text);
        assertNull(answering(() -> Coop.cardScannedWithWait("9990000000035"), "OK"));
        assertTrue(text.contains("duplikát"), text);
        assertNull(answering(() -> Coop.cardScannedWithWait("9990000000042"), "OK"));
        assertTrue(text.contains("vyradená z evidencie"), text);

        // With the server stopped, the card still comes back with its number but no details, after
        // an error message. finally restarts the server for later tests.
        server.stop();
        try {
            CoopCard fake = answering(() -> Coop.cardScannedWithWait(MEMBER), "OK");
            assertTrue(text.startsWith("Chyba pri čítaní údajov karty " + MEMBER + " z Coop Bonus servera"), text);
            assertEquals(MEMBER, fake.kartaKod);
            assertNull(fake.meno);
        } finally {
            server.start(443, CoopBonusServer.KEYSTORE);
        }
    }

    @Test
    void bonusScan() throws Throwable {
        // Expired, used and unknown codes are refused. A valid discount coupon scanned alone is
        // only shown, so the call returns false.
        assertFalse(answering(() -> Coop.bonusScannedWithWait(bon("PROSLY")), "OK"));
        assertTrue(text.contains("Platnosť bonusu skončila 31.12.2020."), text);
        assertFalse(answering(() -> Coop.bonusScannedWithWait(bon("POUZITY")), "OK"));
        assertTrue(text.contains("Bonus už bol použitý."), text);
        assertFalse(answering(() -> Coop.bonusScannedWithWait(bon("NEZNAMY")), "OK"));
        assertTrue(text.contains("Bonus kód nie je platný [-404]"), text);
        assertFalse(answering(() -> Coop.bonusScannedWithWait(bon("ZLAVA3")), "OK"));
        assertTrue(text.startsWith("Coop bonus: Zľava\nHra: Jarná hra\nZľava 3 EUR\nHodnota: 3,00 EUR\nPlatnosť: 01.01.2000 - 31.12.2099\n\nBonus sa uplatní"), text);

        String code = bon("DARCEK");
        assertTrue(answering(() -> Coop.bonusScannedWithWait(code), "Áno"));
        assertTrue(text.startsWith("Želáte si odovzdať zákazníkovi darček teraz?\n\nCoop bonus: Darček"), text);
        assertEquals("HRN", con.queryObject("SELECT I.tovar FROM pckasadokh H JOIN pckasadoki I ON I.doklad=H.xx WHERE H.typdokladu='I' AND H.poznamka LIKE '%" + code + "%'"));
        assertEquals(List.of(code), server.releasedCodes);
        assertTrue(Files.readString(Path.of("portos", "tlac.txt")).contains("Potvrdenie o prevzatí darčeka\nHrnček\n" + code));
        // Released, the code is used.
        assertFalse(answering(() -> Coop.bonusScannedWithWait(code), "OK"));
    }

    @Test
    void bonusAsPayment() throws Throwable {
        // 3 × 0.60 + 2.50 + 20.00 = 24.30.
        Voucher v = voucher('A', "JOG", 3, "KAVA", 1, "VINO", 1);
        List<VoucherPlatba> platby = new ArrayList<>();
        PlatbaDef b = def(PlatbaDef.DRUH_COOP_BONUS);
        // KUPON5 takes 5.00 off the 24.30 still due, leaving 19.30.
        assertTrue(Coop.addPlatbaCoopBonusWithWait(platby, b, bon("KUPON5"), v.suma, new BigDecimal("24.30"), v));
        assertEquals(new BigDecimal("5.00"), platby.get(0).suma);
        // ZLAVA50 is refused because the discountable items total only 24,30.
        assertFalse(answering(() -> Coop.addPlatbaCoopBonusWithWait(platby, b, bon("ZLAVA50"), v.suma, new BigDecimal("19.30"), v), "OK"));
        assertTrue(text.contains("maximálna suma položiek ktoré sa dajú zľavniť je 24,30 EUR"), text);
        // 10% of 24.30 = 2.43. A second percent bonus in the same purchase is refused.
        assertTrue(Coop.addPlatbaCoopBonusWithWait(platby, b, bon("PERCENT10"), v.suma, new BigDecimal("19.30"), v));
        assertEquals(new BigDecimal("2.43"), platby.get(1).suma);
        assertEquals("Zľava 10% Jarná hra", platby.get(1).getNotice());
        assertFalse(answering(() -> Coop.addPlatbaCoopBonusWithWait(platby, b, bon("PERCENT20"), v.suma, new BigDecimal("16.87"), v), "OK"));
        assertTrue(text.contains("môže byť v jednom nákupe len jeden"), text);
        // 2+1: two yogurts are the condition, the third is free.
        assertTrue(Coop.addPlatbaCoopBonusWithWait(platby, b, bon("XY2ZA1"), v.suma, new BigDecimal("16.87"), v));
        // The free yogurt is worth its unit price of 0.60, leaving 16.87 − 0.60 = 16.27 due.
        assertEquals(new BigDecimal("0.60"), platby.get(2).suma);
        // Coffee for 1.99: up to two could be discounted, the cashier is told and goes on.
        assertTrue(answering(() -> Coop.addPlatbaCoopBonusWithWait(platby, b, bon("XYCENA"), v.suma, new BigDecimal("16.27"), v), "Áno"));
        assertTrue(text.contains("Možné zľavniť ďalšie chýbajúce položky: 1 ks položiek z\n8580000000301 - Káva"), text);
        // 2.50 − 1.99 = 0.51 on the one coffee, leaving 15.76 due.
        assertEquals(new BigDecimal("0.51"), platby.get(3).suma);
        assertEquals(1, platby.get(3).getBonusXY().discountItems.size());

        // ZLAVA3 is refused when only 1,00 remains. With a 19,00 minimum, the 15,76 due leaves no
        // room for it either.
        assertFalse(answering(() -> Coop.addPlatbaCoopBonusWithWait(platby, b, bon("ZLAVA3"), v.suma, new BigDecimal("1.00"), v), "OK"));
        assertTrue(text.contains("zostáva uhradiť len 1,00"), text);
        KasaShare.config.minDoplatokTalosZlava = new BigDecimal("19.00");
        assertFalse(answering(() -> Coop.addPlatbaCoopBonusWithWait(platby, b, bon("ZLAVA3"), v.suma, new BigDecimal("15.76"), v), "OK"));
        assertTrue(text.contains("minimálne 19,00 EUR nákupu sa musí doplatiť inak ako zľavou"), text);
        // The refused attempts added no payment, so four remain.
        assertEquals(4, platby.size());

        // A returned weighed item is a return, not a piece sold.
        TestDb.exec("UPDATE tovary SET mj='kg' WHERE xx='KAVA'");
        // With KAVA sold by kg, quantity −1 is a returned coffee, leaving no unit for XYCENA.
        Voucher r = voucher('A', "VINO", 1, "KAVA", -1);
        assertFalse(answering(() -> Coop.addPlatbaCoopBonusWithWait(new ArrayList<>(), b, bon("XYCENA"), r.suma, r.suma, r), "OK"));
        assertTrue(text.contains("Chýbajú položky pre zľavu"), text);

        Voucher k = voucher('K', "VINO", 1);
        // A type K voucher refuses any Coop bonus.
        assertFalse(answering(() -> Coop.addPlatbaCoopBonusWithWait(new ArrayList<>(), b, bon("KUPON5"), k.suma, k.suma, k), "OK"));
        assertTrue(text.contains("V doklade typu Príjem do pokladne nie je možné použiť Coop Bonus"), text);
    }

    @Test
    void reservations() throws Throwable {
        CoopResultReservation r = new CoopResultReservation();
        // A 10.00 reservation leaves 15.00 of the 25.00 discount balance. Reserving again with the
        // same result object keeps the same ac and balance.
        Coop.cardReserve(MEMBER, new BigDecimal("10.00"), false, r);
        String ac = r.ac;
        assertTrue(ac.startsWith("TEST-CASH-REGISTER-CODE") && ac.length() == 41, ac);
        assertEquals(new BigDecimal("15.00"), r.zostatok);
        Coop.cardReserve(MEMBER, new BigDecimal("10.00"), false, r);
        assertEquals(ac, r.ac);
        assertEquals(new BigDecimal("15.00"), r.zostatok);

        CoopResultReservation p = new CoopResultReservation();
        // With true the share balance is reserved: 12.50 − 2.50 = 10.00. Cancelling sets the
        // server's status to C and restores 12.50.
        Coop.cardReserve(MEMBER, new BigDecimal("2.50"), true, p);
        assertEquals(new BigDecimal("10.00"), p.zostatok);
        assertTrue(Coop.cardReservationCancelWithWait(p.ac));
        assertEquals("C", server.reservations.get(p.ac)[3]);
        assertEquals("12.50", server.cards.get(MEMBER)[6]);
        String cancelled = p.ac;
        // A reservation made after the cancel gets a new ac: 12.50 − 3.00 = 9.50.
        Coop.cardReserve(MEMBER, new BigDecimal("3.00"), true, p);
        assertNotEquals(cancelled, p.ac);
        assertEquals(new BigDecimal("9.50"), p.zostatok);

        Exception e = assertThrows(Exception.class, () -> Coop.cardReserve(NO_PAYOUT, BigDecimal.ONE, false, new CoopResultReservation()));
        assertEquals("Nie je obdobie výplaty", e.getMessage());

        CoopResultReservation d = new CoopResultReservation();
        // 50.00 on the gift card minus 20.00 leaves 30.00, and cancelling restores 50.00.
        Coop.dcardReserve(dcard("AKTIVNA"), new BigDecimal("20.00"), d);
        assertEquals(new BigDecimal("30.00"), d.zostatok);
        assertTrue(Coop.dcardReservationCancelWithWait(d.ac));
        assertEquals("50.00", server.dcards.get(dcard("AKTIVNA"))[1]);
        // A cancelled reservation cannot be cancelled again.
        assertFalse(answering(() -> Coop.dcardReservationCancelWithWait(d.ac), "OK"));
        assertTrue(text.contains("Pohyb na darčekovej karte neexistuje [-506]"), text);
        assertTrue(Coop.cardReservationCancelWithWait(ac));
        assertTrue(Coop.cardReservationCancelWithWait(p.ac));
    }

    @Test
    void giftCards() throws Throwable {
        // An active gift card pays with its balance, region and validity. A new card can be
        // bought, giving its EAN and value.
        CoopDcardPay pay = Coop.dcardPayScannedWithWait(dcard("AKTIVNA"));
        assertEquals(new BigDecimal("50.00"), pay.zostatok);
        assertEquals("Bratislava", pay.region);
        assertEquals("31.12.2099 23:59:59", kasa.library.TngUtilities.dateTimeToStr(pay.platiDo));
        CoopDcardBuy buy = Coop.dcardBuyScannedWithWait(dcard("NOVA"));
        assertEquals("8580000000011", buy.ean);
        assertEquals(new BigDecimal("20.00"), buy.hodnota);

        String[][] payRefused = {{"NOVA", "nebola aktivovaná"}, {"NEPOTVRDENA", "v stave nepotvrdená"}, {"PROSLA", "platila do 30.06.2020"},
            {"BLOKOVANA", "zablokovaná"}, {"MINUTA", "vyčerpaná"}, {"NEZNAMA", "neexistuje"}};
        // Each unusable gift card state yields null and its own message.
        for (String[] s : payRefused) {
            assertNull(answering(() -> Coop.dcardPayScannedWithWait(dcard(s[0])), "OK"));
            assertTrue(text.contains(s[1]), s[0] + ": " + text);
        }
        assertNull(answering(() -> Coop.dcardBuyScannedWithWait(dcard("AKTIVNA")), "OK"));
        assertTrue(text.contains("už je aktivovaná"), text);
        // A loyalty card number is rejected as a gift card.
        assertNull(answering(() -> Coop.dcardPayScannedWithWait(MEMBER), "OK"));
        assertEquals("Karta je vernostná\n", text);
    }

    @Test
    void sendingAndPendingVouchers() throws Throwable {
        PlatbaDef h = def(PlatbaDef.DRUH_HOTOVOST);
        // A voucher sent while the server is down stays pending.
        Voucher down = voucher('A', "KAVA", 1);
        down.platby.add(new VoucherPlatba(h, down.suma));
        Voucher pending = savePrinted(down);
        // Saved and fiscalized with the server up, then sent with it stopped. The error box is
        // confirmed and the follow-up question declined, so dwhexport stays null.
        server.stop();
        try {
            assertFalse(answering(() -> Coop.sendDocAndPrintBonusesAndCommitWithWait(pending), "OK", "Nie"));
            assertTrue(text.contains("Došlo k chybe pri odosielaní dokladu na Coop Bonus server"), text);
        } finally {
            server.start(443, CoopBonusServer.KEYSTORE);
        }
        assertNull(dwhexport(pending));
        // One whose first attempt reached the server (known by its bkp) must not be registered again.
        Voucher reached = voucher('A', "JOG", 1);
        reached.platby.add(new VoucherPlatba(h, reached.suma));
        reached = savePrinted(reached);
        // The server already maps this voucher's bkp to a bonus id, so the voucher counts as
        // reached.
        server.bonusIds.put(reached.bkp, "BID-OLD");

        CoopResultReservation r = new CoopResultReservation();
        Coop.cardReserve(MEMBER, new BigDecimal("2.00"), false, r);
        CoopResultReservation d = new CoopResultReservation();
        Coop.dcardReserve(dcard("AKTIVNA"), new BigDecimal("3.00"), d);
        Voucher v = voucher('A', "JOG", 3, "VINO", 1);
        // A fake member card plus the Coop output puts the customer identity and status into the
        // sent document.
        v.coopCard = CoopCard.createFake(MEMBER, true);
        v.vystup = Voucher.VYSTUP_COOP;
        // A voucher-level discount of −1.00 tied to the wine line, which is sent as the Z item.
        VoucherExtraZlava z = new VoucherExtraZlava();
        z.vazbaXx = v.get(1).xx;
        z.extraKod = "*AKCIA";
        z.nazov = "Akcia víno";
        z.mnozstvo = BigDecimal.ONE;
        z.cenaJedn = z.sumaZlava = new BigDecimal("-1.00");
        z.sadzbaDph = new BigDecimal("20");
        v.extraZlavy.add(z);
        // KUPON5 5.00, card discount 2.00, gift card 3.00 and cash 11.80 sum to 21.80 = 3 × 0.60 +
        // 20.00.
        assertTrue(Coop.addPlatbaCoopBonusWithWait(v.platby, def(PlatbaDef.DRUH_COOP_BONUS), bon("KUPON5"), v.suma, v.suma, v));
        v.platby.add(new VoucherPlatba(def(PlatbaDef.DRUH_COOP_KARTA_ZLAVA), new BigDecimal("2.00")));
        v.platby.add(new VoucherPlatba(def(PlatbaDef.DRUH_COOP_DARCEKOVA_KARTA), new BigDecimal("3.00")));
        v.platby.add(new VoucherPlatba(h, new BigDecimal("11.80")));
        // The card and gift card payments get their card codes and reservation acs.
        Voucher sent = savePrinted(v, "Z", MEMBER, r.ac, "D", dcard("AKTIVNA"), d.ac);

        // Sending first reports the two pending vouchers, and yes sends them too.
        assertTrue(answering(() -> Coop.sendDocAndPrintBonusesAndCommitWithWait(sent), "Áno"));
        assertTrue(text.contains("Niektoré doklady ešte neboli odoslané na Coop Bonus server, počet: 2."), text);
        String bonusId = server.bonusIds.get(sent.fik);
        assertEquals("online", server.registerMode.get(sent.fik));
        var doc = server.documents.get(sent.fik);
        assertEquals(MEMBER, doc.getStrNotNull("customerIdentity"));
        assertEquals(1, doc.getIntNotNull("eDokladCustomerStatus"));
        // Two goods lines plus the discount line; the bonus and card discount payments both map to
        // S.
        assertEquals(List.of("K", "K", "Z"), doc.getArray("items").stream().map(n -> str(n, "itemType")).toList());
        assertEquals(List.of("S", "S", "BONDK", "H"), doc.getArray("paymentItems").stream().map(n -> str(n, "paymentMethod")).toList());
        assertEquals(new BigDecimal("21.80"), doc.getArray("DPHItems").get(0).getNumberNotNull("obrat"));
        assertEquals(bon("KUPON5"), doc.getArray("bonusItems").get(0).getStrNotNull("bonusCode"));
        assertEquals("1", server.bonuses.get(bon("KUPON5"))[1]);
        // Both reservations end in status K, the card one tied to the new bonus id.
        assertArrayEquals(new String[] {"K", bonusId}, new String[] {server.reservations.get(r.ac)[3], server.reservations.get(r.ac)[4]});
        assertEquals("K", server.reservations.get(d.ac)[3]);
        assertTrue(new String(server.uploads.get(bonusId), StandardCharsets.UTF_8).contains(sent.fik));
        assertNotNull(dwhexport(sent));
        // The printed slip carries the coupon won for the next purchase.
        assertTrue(Files.readString(Path.of("portos", "tlac.txt")).contains("Hra: Letná hra\n\nVýhra 2 EUR\n\nKupón na ďalší nákup\n\n<ean>BON-W"));
        // The pending ones went offline: the one the server knew by bkp is not registered twice.
        assertEquals("offline", server.registerMode.get(pending.fik));
        assertNotNull(dwhexport(pending));
        assertNotNull(dwhexport(reached));
        // The reached voucher is not stored a second time under either key.
        assertFalse(server.documents.containsKey(reached.bkp) || server.documents.containsKey(reached.fik));
    }

    /**
     * Turns the checked exception into an AssertionError so the helper fits a stream map.
     */
    private static String str(kasa.library.api.DataNode n, String field) {
        try {
            return n.getStrNotNull(field);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
