/*
 * Holds one cash-register document in memory and moves it to and from four tables. The header row
 * goes to pckasadokh, and child rows go to pckasadoki, pckasadokp and pckasadokz, linked by the
 * header xx and numbered by list position in poradie. A sale starts with newVoucher and collects
 * items through add and remove. Then setNewHeaderBeforeSave assigns key, number and cashier,
 * saveAndCommit writes everything in one transaction, and saveFiscalDataAndCommit later updates
 * the fiscal columns of that same row. load reverses saveAndCommit and rebuilds the VAT breakdown
 * with calcVats instead of reading it.
 */
package kasa;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kasa.device.FiskalDocResult;
import kasa.device.FiskalVat;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.plugin.Coop;
import kasa.plugin.CoopCard;
import kasa.plugin.FoodCard;

/**
 * Doklad pokladnice: hlavicka (pckasadokh), polozky (pckasadoki), platby (pckasadokp) a extra zlavy
 * (pckasadokz). Rozpis DPH (vats) sa pocita z poloziek.
 */
public class Voucher {
  public static final String DODATOCNE_OPERATION_NAME = Nat.x("Dodato\u010dn\u00e9 dokon\u010denie dokladu");
  // Vystup dokladu: elektronicky doklad v ucte Coop Bonus
  public static final String VYSTUP_COOP = "COOP";

  /**
   * Divisor for all percentage arithmetic in this class.
   */
  private static final BigDecimal BIG_100 = new BigDecimal("100");

  /**
   * Column order is positional: saveAndCommit passes header values in exactly this order, and load
   * reads column n by index n, so adding a column means changing this string, the insert arguments
   * and the load getters together.
   */
  private static final String COLS_H = "xx,cdok,datum,cas,typdokladu,flgdph,censkup,suma,zaokruhlenie,zlava,poznamka,faktvs,faktss,faktucet,"
    + "faktura,faktpovodna,dodlist,sklad,vystup,bkp,fik,dandoklad,dfisk,kasa_2,kartatrans,zrebkod,zrebid,zmazany,pokladnik,zakaznik,"
    + "coopkarta,foodkarta,foodtyp,foodosc,paragon";
  /**
   * saveAndCommit appends doklad and poradie after these columns; loadItems does not read them
   * back but filters by doklad and orders by poradie.
   */
  private static final String COLS_I = "xx,tovar,mnozstvo,censkup,akcia,sadzbadph,flgdph,cennik,cennikbdph,cena_t,cena,suma,cena_tbdph,cenabdph,"
    + "sumabdph,zlava,zlavatyp,zlavatypcennik,zl_t,zl_ta,zl_tb,zl_ts,zl_tz,zlavadoklad,inacena,vyrcislo,znazov,poznamka,zmazany,bloktyp,"
    + "blokxx,jedlososebou,dotaciapx,zaruka";
  /**
   * loadPlatby does not use this string; its own join query must list the same columns in the same
   * order.
   */
  private static final String COLS_P = "xx,platba,suma,kartakod,kartadruh,ac,popis,zlava";
  /**
   * Read back by loadExtraZlavy in this order, with gamecode as the ninth column.
   */
  private static final String COLS_Z = "xx,vazbaxx,extrakod,nazov,mnozstvo,sumazlava,cenajedn,sadzbadph,gamecode";

  // Hlavicka
  public String      xx;
  public int         cdok;                   // Cislo dokladu, 0 = neulozeny
  public char        typdokladu = 'A';
  public char        flgDph = 'A';
  public String      censkup;
  public BigDecimal  suma;
  public BigDecimal  zaokruhlenie;
  public BigDecimal  zlava;                  // Zakaznicka zlava v percentach
  public String      poznamka;
  public String      faktvs;
  public String      faktss;
  public String      faktucet;
  public String      faktura;
  public String      faktpovodna;
  public Integer     dodlist;
  public String      sklad;
  public String      vystup;
  // Fiskalne udaje
  public String      bkp;
  public String      fik;
  public int         dandoklad;              // Cislo fiskalneho dokladu: -1 nefiskalny, 0 nevytlaceny
  public Date        dfisk;
  public String      kasa_2;                 // Kod pokladnice fiskalneho modulu
  public String      kartatrans;             // Transakcia stravovacej karty
  public String      zrebkod;
  public String      zrebid;
  public boolean     zmazany;
  public Pokladnik   pokladnik;
  public Zakaznik    zakaznik;
  public CoopCard    coopCard;
  public FoodCard    foodCard;

  /**
   * Emptied by clearBeforeSave, so newVoucher and any re-preparation for saving drop all payments.
   */
  public List<VoucherPlatba>     platby = new ArrayList<>();
  /**
   * calcVats replaces this list with a new one instead of clearing it, so a reference kept
   * elsewhere keeps the old breakdown.
   */
  public List<FiskalVat>         vats = new ArrayList<>();
  public List<VoucherExtraZlava> extraZlavy = new ArrayList<>();

  private final List<VoucherItem> items = new ArrayList<>();
  /**
   * Set only by newVoucher, setNewHeaderBeforeSave and load; callers read it through getDateUct.
   */
  private Date        datum;                  // Uctovny datum
  private Date        casUlozenia;
  /**
   * Only load fills this; clearBeforeSave resets it, and saveAndCommit writes whatever it holds.
   */
  private String      paragon;                // Cislo paragonu vystaveneho namiesto fiskalneho dokladu

//--- Staticke

  // Cena po zlave v percentach zaokruhlena na decimals miest; bez zlavy cena bez zmeny
  public static BigDecimal calcCenaZlav(BigDecimal cena, BigDecimal zlava, int decimals) {
    // A null price, a null discount or a zero discount returns the same object unrounded, so the
    // scale of the result then depends on the input.
    if (cena == null || zlava == null || zlava.signum() == 0) {
      return cena;
      }

    // Example: cena 12.99, zlava 15, decimals 2 gives 12.99 × 85 = 1104.15, and 1104.15 / 100 =
    // 11.0415, which rounds HALF_UP to 11.04.
    return cena.multiply(BIG_100.subtract(zlava)).divide(BIG_100, decimals, RoundingMode.HALF_UP);
    }

  public static String getDokladTypeName(char typ) {
    switch (typ) {
      case 'A': return Nat.x("Pokladni\u010dn\u00fd doklad");
      case 'B': return Nat.x("Fakt\u00fara");
      case 'I': return Nat.x("Intern\u00fd doklad");
      case 'K': return Nat.x("Pr\u00edjem do pokladne");
      // An unknown type still yields a text, with the character itself inserted into the message.
      default: return Nat.x("Nezn\u00e1my typ dokladu %1", typ);
      }
    }

  // Poznamka dokladu dobitia mobilu / Aircash Abon podla toho, ci terminal predaj potvrdil
  public static String getPoznamkaForMobileAbon(boolean realized) {
    return realized ? Nat.x("Potvrden\u00e9 platobn\u00fdm termin\u00e1lom") : Nat.x("Nepotvrden\u00e9 platobn\u00fdm termin\u00e1lom");
    }

//--- Polozky

  // Prazdny novy doklad v nastavenej cenovej skupine s dnesnym uctovnym datumom
  public void newVoucher() {
    items.clear();
    platby.clear();
    vats.clear();
    extraZlavy.clear();
    // Resets key, number, cashier and fiscal fields, so a reused object has cdok 0 again and is
    // not treated as already saved.
    clearBeforeSave();
    typdokladu = 'A';
    flgDph = 'A';
    censkup = KasaShare.config.censkup;
    // The accounting date comes from KasaUtilities rather than the raw system date.
    datum = KasaUtilities.calcDateUctAcutal();
    suma = KasaUtilities.SUMA_ZERO;
    zaokruhlenie = null;
    zlava = null;
    poznamka = faktvs = faktss = faktucet = faktura = faktpovodna = sklad = vystup = null;
    kartatrans = zrebkod = zrebid = null;
    dodlist = null;
    zakaznik = null;
    coopCard = null;
    foodCard = null;
    }

  public void add(VoucherItem vi) { items.add(vi); }
  public void remove(VoucherItem vi) { items.remove(vi); }
  public VoucherItem get(int i) { return items.get(i); }
  public int count() { return items.size(); }

  // Suma platnych poloziek
  public BigDecimal calcSuma() {
    // Only items passing isAllowed count. The result is returned but not stored in suma, so a
    // caller that needs the header total must assign it.
    BigDecimal s = KasaUtilities.SUMA_ZERO;
    for (VoucherItem vi : items) {
      if (vi.isAllowed()) {
        s = s.add(vi.suma);
        }
      }
    return s;
    }

  public List<VoucherItem> getItemsForPrint() {
    // Builds a new list of the items that pass canPrint, in document order; the internal list is
    // not exposed.
    List<VoucherItem> list = new ArrayList<>();
    for (VoucherItem vi : items) {
      if (vi.canPrint()) {
        list.add(vi);
        }
      }
    return list;
    }

  // Extra zlavy viazane na polozku podla xx polozky
  public Map<String, List<VoucherExtraZlava>> createMapExtraZlavyXX() {
    // Discounts without a bound item are left out. Within one item's list, discounts keep their
    // order from extraZlavy.
    Map<String, List<VoucherExtraZlava>> map = new HashMap<>();
    for (VoucherExtraZlava z : extraZlavy) {
      if (z.hasVazbaXx()) {
        map.computeIfAbsent(z.vazbaXx, k -> new ArrayList<>()).add(z);
        }
      }
    return map;
    }

  // Zmeni typ dokladu, prepocita vsetky polozky (aj bez DPH) a rozpis DPH
  public void changeTypDokladuAndRecalcAll(char typ) {
    // The type is stored before recalculating, because calcVats uses typdokladu for items still
    // lacking a net amount.
    typdokladu = typ;
    for (VoucherItem vi : items) {
      vi.recalc();
      vi.recalcCenaBezDph(typ);
      }
    calcVats();
    }

  /**
   * Rozpis DPH platnych poloziek po sadzbe a priznaku. Pri priznaku 'B' su sumy bez DPH a dan sa
   * pripocita, inak je dan rozdiel sumy s DPH a bez DPH.
   */
  private void calcVats() {
    vats = new ArrayList<>();
    for (VoucherItem vi : items) {
      if (vi.isAllowed() == false) {
        continue;
        }
      // Items created or loaded without a net amount get it computed here, which changes the item
      // itself, not just the breakdown.
      if (vi.sumaBezDph == null) {
        vi.recalcCenaBezDph(typdokladu);
        }

      FiskalVat v = null;
      // Looks for a bucket with the same flag and the same rate. compareTo makes 20 and 20.00 the
      // same rate, and a new bucket is added only when none matches, so at most one bucket fits.
      for (FiskalVat h : vats) {
        if (h.flgDph == vi.flgDph && h.sadzba.compareTo(vi.sadzbaDph) == 0) {
          v = h;
          }
        }
      if (v == null) {
        v = new FiskalVat();
        v.sadzba = vi.sadzbaDph;
        v.flgDph = vi.flgDph;
        v.sdph = KasaUtilities.SUMA_ZERO;
        v.bdph = KasaUtilities.SUMA_ZERO;
        vats.add(v);
        }
      v.sdph = v.sdph.add(vi.suma);
      v.bdph = v.bdph.add(vi.sumaBezDph);
      }

    // Example: flag 'B' with net 100.004 at rate 20 rounds to 100.00, gives dan 20.00, and
    // replaces the summed gross with 120.00. With any other flag, a gross of 120.00 and a net of
    // 100.004 give a net of 100.00 and dan = 120.00 − 100.00 = 20.00.
    for (FiskalVat v : vats) {
      v.bdph = v.bdph.setScale(2, RoundingMode.HALF_UP);
      if (v.flgDph == 'B') {
        v.dan = v.bdph.multiply(v.sadzba).divide(BIG_100, 2, RoundingMode.HALF_UP);
        v.sdph = v.bdph.add(v.dan);
      } else {
        v.dan = v.sdph.subtract(v.bdph);
        }
      }
    }

//--- Hlavicka

  // Zrusi udaje, ktore doklad dostane az pri ulozeni a fiskalizacii, a platby
  public void clearBeforeSave() {
    xx = null;
    cdok = 0;
    casUlozenia = null;
    pokladnik = null;
    bkp = fik = kasa_2 = paragon = null;
    dandoklad = 0;
    dfisk = null;
    zmazany = false;
    platby.clear();
    }

  // Novy variabilny symbol: datum RRMMDD a poradie v dni, napr. 2512150007
  public void createNewVs() throws Exception {
    // Uses the shared local connection, not a caller's one, and the prefix comes from today's
    // system date rather than the accounting date.
    TngConnection con = KasaShare.connectionLocal;
    String prefix = new SimpleDateFormat("yyMMdd").format(new Date());
    PreparedStatement st = null;
    int n = 1;

    try {
      // The counter is zero-padded to four digits, so the string MAX over ten-character symbols
      // with today's prefix is also the numeric maximum.
      st = con.prepareStatement("SELECT MAX(faktvs) FROM pckasadokh WHERE faktvs LIKE ? AND LENGTH(faktvs)=10");
      st.setString(1, prefix + "%");
      ResultSet rs = con.executeQuery(st);
      if (rs.next() && rs.getString(1) != null) {
        // Example: a maximum of 2512150007 gives substring(6) "0007", and 7 + 1 = 8, so the new
        // symbol is 2512150008. With no rows for today, MAX is null, n stays 1 and the suffix is
        // 0001.
        n = Integer.parseInt(rs.getString(1).substring(6)) + 1;
        }
    } finally {
      con.close(st);
      }

    faktvs = prefix + String.format("%04d", n);
    }

  // Novy kluc, dalsie cislo dokladu v type, uctovny datum, cas ulozenia a prihlaseny pokladnik
  public void setNewHeaderBeforeSave(TngConnection con) throws Exception {
    // Checked before any query, so without a logged-in cashier nothing on the document changes.
    if (KasaShare.pokladnik == null) {
      throw new Exception(Nat.x("Nie je prihl\u00e1sen\u00fd pokladn\u00edk"));
      }

    PreparedStatement st = null;
    try {
      // Numbers run separately for each document type, and NVL makes the first document of a type
      // number 1. The query runs on the caller's connection, and committing is left to
      // saveAndCommit.
      st = con.prepareStatement("SELECT NVL(MAX(cdok),0)+1 FROM pckasadokh WHERE typdokladu=?");
      st.setString(1, String.valueOf(typdokladu));
      ResultSet rs = con.executeQuery(st);
      rs.next();
      cdok = rs.getInt(1);
    } finally {
      con.close(st);
      }

    // Each call makes a fresh key, so calling this twice gives the document a new identity.
    xx = TngConnection.getNewXx();
    datum = KasaUtilities.calcDateUctAcutal();
    casUlozenia = new Date();
    pokladnik = KasaShare.pokladnik;
    // Fiskalizuju sa pokladnicne doklady a prijmy do pokladne
    dandoklad = (typdokladu == 'A' || typdokladu == 'K') ? 0 : -1;
    }

  public Date getDateUct() { return datum; }
  public Date getTimeSaved() { return casUlozenia; }
  public String getParagon() { return paragon; }
  public String getTextFlgDph() { return FiskalVat.getTextFlgDph(flgDph); }
  public Zakaznik getZakaznik() { return zakaznik; }
  public CoopCard getCoopCard() { return coopCard; }
  public FoodCard getFoodCard() { return foodCard; }

  public BigDecimal getSumaWithZaokr() {
    // Null parts count as zero, for example 10.02 plus −0.02 gives 10.00, and a missing rounding
    // leaves suma unchanged.
    return KasaUtilities.nullToZero(suma).add(KasaUtilities.nullToZero(zaokruhlenie));
    }

  public boolean isVystupCoop() {
    return VYSTUP_COOP.equals(vystup);
    }

  // Odoslanie ulozeneho dokladu: na Coop Bonus server (ak je zapnuty a doklad je typu A)
  public void exportAfterSave() {
    Coop.sendDocAndPrintBonusesAndCommitWithWait(this);
    }

//--- Databaza

  // Ulozi hlavicku, polozky, platby a extra zlavy a potvrdi transakciu
  public void saveAndCommit(TngConnection con) throws Exception {
    // Requires setNewHeaderBeforeSave first, because xx is the header key and the doklad value of
    // every child row. ch stores '\0' as NULL and bool stores true as "A" and false as NULL,
    // matching how load turns non-null back into true.
    try {
      insert(con, "pckasadokh", COLS_H, xx, cdok, TngConnection.getSqlDateOnly(datum), ts(casUlozenia), ch(typdokladu), ch(flgDph), censkup,
        suma, zaokruhlenie, zlava, poznamka, faktvs, faktss, faktucet, faktura, faktpovodna, dodlist, sklad, vystup, bkp, fik, dandoklad,
        ts(dfisk), kasa_2, kartatrans, zrebkod, zrebid, bool(zmazany), (pokladnik == null) ? null : pokladnik.login,
        (zakaznik == null) ? null : zakaznik.xx, (coopCard == null) ? null : coopCard.kartaKod, (foodCard == null) ? null : foodCard.kartaId,
        (foodCard == null) ? null : foodCard.typ, (foodCard == null) ? null : foodCard.osc, paragon);

      for (int i = 0; i < items.size(); i++) {
        VoucherItem v = items.get(i);
        // Each item must have a tovar, because its kod is stored as the item's product, and the
        // list index becomes poradie so that load restores the same order.
        insert(con, "pckasadoki", COLS_I + ",doklad,poradie", v.xx, v.tovar.kod, v.mnozstvo, v.censkup, v.akcia, v.sadzbaDph, ch(v.flgDph), v.cennik,
          v.cennikBezDph, v.cena_t, v.cena, v.suma, v.cena_tBezDph, v.cenaBezDph, v.sumaBezDph, v.zlava, ch(v.zlavaTyp), ch(v.zlavaTypCennik),
          v.zl_t, v.zl_ta, v.zl_tb, v.zl_ts, v.zl_tz, v.zlavaDoklad, ch(v.inaCena), v.vyrcislo, v.znazov, v.poznamka, bool(v.zmazany),
          ch(v.blokTyp), v.blokXx, bool(v.jedloSoSebouZapnute), ch(v.dotaciaPx), TngConnection.getSqlDateOnly(v.zaruka), xx, i);
        }

      for (int i = 0; i < platby.size(); i++) {
        VoucherPlatba p = platby.get(i);
        // The payment's kod is taken from platbaDef, so a payment without a definition cannot be
        // saved.
        insert(con, "pckasadokp", COLS_P + ",doklad,poradie", p.xx, p.platbaDef.kod, p.suma, p.cardCode, p.cardBrand, p.authCode, p.notice,
          bool(p.asZlava), xx, i);
        }

      for (int i = 0; i < extraZlavy.size(); i++) {
        VoucherExtraZlava z = extraZlavy.get(i);
        insert(con, "pckasadokz", COLS_Z + ",doklad,poradie", z.xx, z.vazbaXx, z.extraKod, z.nazov, z.mnozstvo, z.sumaZlava, z.cenaJedn,
          z.sadzbaDph, z.gameCode, xx, i);
        }

      // A single commit covers header and all child rows; any failure before it rolls back
      // everything and rethrows with the document number and the original cause.
      con.commit();
    } catch (Exception e) {
      con.rollback();
      throw new Exception(Nat.nox("Doklad %1 sa nepodarilo ulo\u017ei\u0165", cdok), e);
      }
    }

  // Zapise udaje z fiskalneho modulu (cislo dokladu, cas, bkp, fik, kod pokladnice) a vystup
  public void saveFiscalDataAndCommit(TngConnection con, FiskalDocResult r) throws Exception {
    // The in-memory fields are updated before the UPDATE, and they keep these values even when the
    // update fails and is rolled back.
    dandoklad = r.dandoklad;
    dfisk = r.dfisk;
    bkp = r.bkp;
    fik = r.fik;
    kasa_2 = r.kasa_2;

    PreparedStatement st = null;
    try {
      st = con.prepareStatement("UPDATE pckasadokh SET dandoklad=?,dfisk=?,bkp=?,fik=?,kasa_2=?,vystup=? WHERE xx=?");
      setParams(st, dandoklad, ts(dfisk), bkp, fik, kasa_2, vystup, xx);
      // Zero updated rows means no header with this xx exists. This exception is caught by the
      // catch below, so the caller sees the outer message with it as the cause.
      if (con.executeUpdate(st) == 0) {
        throw new Exception(Nat.nox("Doklad %1 u\u017e neexistuje", xx));
        }
      con.commit();
    } catch (Exception e) {
      con.rollback();
      throw new Exception(Nat.nox("Fi\u0161k\u00e1lne \u00fadaje dokladu %1 sa nepodarilo ulo\u017ei\u0165", cdok), e);
    } finally {
      con.close(st);
      }
    }

  // Nacita doklad so vsetkym, false ak neexistuje
  public boolean load(TngConnection con, String xx) throws Exception {
    PreparedStatement st = null;
    try {
      // Returns false without touching this object when no header row exists. The parameter xx
      // shadows the field until the field is set from the row.
      st = con.prepareStatement("SELECT " + COLS_H + " FROM pckasadokh WHERE xx=?");
      st.setString(1, xx);
      ResultSet rs = con.executeQuery(st);
      if (rs.next() == false) {
        return false;
        }

      // Called only after a row is found, to reset lists and defaults before the header values
      // overwrite them.
      newVoucher();
      this.xx = rs.getString(1);
      cdok = rs.getInt(2);
      datum = rs.getDate(3);
      casUlozenia = rs.getTimestamp(4);
      typdokladu = chr(rs.getString(5));
      flgDph = chr(rs.getString(6));
      censkup = rs.getString(7);
      suma = rs.getBigDecimal(8);
      zaokruhlenie = rs.getBigDecimal(9);
      zlava = rs.getBigDecimal(10);
      poznamka = rs.getString(11);
      faktvs = rs.getString(12);
      faktss = rs.getString(13);
      faktucet = rs.getString(14);
      faktura = rs.getString(15);
      faktpovodna = rs.getString(16);
      dodlist = rs.getObject(17, Integer.class);
      sklad = rs.getString(18);
      vystup = rs.getString(19);
      bkp = rs.getString(20);
      fik = rs.getString(21);
      dandoklad = rs.getInt(22);
      dfisk = rs.getTimestamp(23);
      kasa_2 = rs.getString(24);
      kartatrans = rs.getString(25);
      zrebkod = rs.getString(26);
      zrebid = rs.getString(27);
      // Flags are stored as a value or NULL, so any non-null content means true.
      zmazany = rs.getString(28) != null;
      String login = rs.getString(29);
      // A login not known locally still yields a cashier object holding just that login.
      pokladnik = Pokladnik.loadByLogin(con, login);
      if (pokladnik == null) {
        pokladnik = new Pokladnik(login, null);
        }
      if (rs.getString(30) != null) {
        zakaznik = Zakaznik.load(con, rs.getString(30));
        }
      if (rs.getString(31) != null) {
        coopCard = new CoopCard();
        coopCard.kartaKod = rs.getString(31);
        }
      // A food card is rebuilt when either its id or its type is present, and osc is copied in
      // both cases.
      if (rs.getString(32) != null || rs.getString(33) != null) {
        foodCard = new FoodCard();
        foodCard.kartaId = rs.getString(32);
        foodCard.typ = rs.getString(33);
        foodCard.osc = rs.getString(34);
        }
      paragon = rs.getString(35);
    } finally {
      con.close(st);
      }

    // The child loaders filter by the field xx, so they must run after the header has set it. VAT
    // is recomputed rather than loaded.
    loadItems(con);
    loadPlatby(con);
    loadExtraZlavy(con);
    calcVats();
    return true;
    }

  private void loadItems(TngConnection con) throws Exception {
    PreparedStatement st = null;
    try {
      st = con.prepareStatement("SELECT " + COLS_I + " FROM pckasadoki WHERE doklad=? ORDER BY poradie");
      st.setString(1, xx);
      ResultSet rs = con.executeQuery(st);
      while (rs.next()) {
        VoucherItem v = new VoucherItem();
        v.xx = rs.getString(1);
        v.tovar = new VoucherTovar();
        // The boolean result of tovar.load is ignored, so a product missing from tovary leaves a
        // tovar with only its kod set.
        v.tovar.load(con, rs.getString(2));
        v.mnozstvo = rs.getBigDecimal(3);
        v.censkup = rs.getString(4);
        v.akcia = rs.getString(5);
        v.sadzbaDph = rs.getBigDecimal(6);
        v.flgDph = chr(rs.getString(7));
        v.cennik = rs.getBigDecimal(8);
        v.cennikBezDph = rs.getBigDecimal(9);
        v.cena_t = rs.getBigDecimal(10);
        v.cena = rs.getBigDecimal(11);
        v.suma = rs.getBigDecimal(12);
        v.cena_tBezDph = rs.getBigDecimal(13);
        v.cenaBezDph = rs.getBigDecimal(14);
        v.sumaBezDph = rs.getBigDecimal(15);
        v.zlava = rs.getBigDecimal(16);
        v.zlavaTyp = chr(rs.getString(17));
        v.zlavaTypCennik = chr(rs.getString(18));
        v.zl_t = rs.getBigDecimal(19);
        v.zl_ta = rs.getBigDecimal(20);
        v.zl_tb = rs.getBigDecimal(21);
        v.zl_ts = rs.getBigDecimal(22);
        v.zl_tz = rs.getBigDecimal(23);
        v.zlavaDoklad = rs.getBigDecimal(24);
        v.inaCena = chr(rs.getString(25));
        v.vyrcislo = rs.getString(26);
        v.znazov = rs.getString(27);
        v.poznamka = rs.getString(28);
        v.zmazany = rs.getString(29) != null;
        // The block type falls back to VoucherItem.BLOK_NONE, unlike the other character columns,
        // which fall back to '\0'.
        v.blokTyp = TngUtilities.strFirstChar(rs.getString(30), VoucherItem.BLOK_NONE);
        v.blokXx = rs.getString(31);
        v.jedloSoSebouZapnute = rs.getString(32) != null;
        v.dotaciaPx = chr(rs.getString(33));
        v.zaruka = rs.getDate(34);
        items.add(v);
        }
    } finally {
      con.close(st);
      }
    }

  private void loadPlatby(TngConnection con) throws Exception {
    PreparedStatement st = null;
    try {
      // The left join keeps a payment whose definition no longer exists; its name and kind then
      // come back as null.
      st = con.prepareStatement("SELECT P.xx,P.platba,P.suma,P.kartakod,P.kartadruh,P.ac,P.popis,P.zlava,D.nazov,D.druh"
        + " FROM pckasadokp P LEFT JOIN platbydef D ON D.kod=P.platba WHERE P.doklad=? ORDER BY P.poradie");
      st.setString(1, xx);
      ResultSet rs = con.executeQuery(st);
      while (rs.next()) {
        VoucherPlatba p = new VoucherPlatba(new PlatbaDef(rs.getString(2), rs.getString(9), chr(rs.getString(10))), rs.getBigDecimal(3));
        p.xx = rs.getString(1);
        p.cardCode = rs.getString(4);
        p.cardBrand = rs.getString(5);
        p.authCode = rs.getString(6);
        p.notice = rs.getString(7);
        p.asZlava = rs.getString(8) != null;
        platby.add(p);
        }
    } finally {
      con.close(st);
      }
    }

  private void loadExtraZlavy(TngConnection con) throws Exception {
    PreparedStatement st = null;
    try {
      st = con.prepareStatement("SELECT " + COLS_Z + " FROM pckasadokz WHERE doklad=? ORDER BY poradie");
      st.setString(1, xx);
      ResultSet rs = con.executeQuery(st);
      while (rs.next()) {
        VoucherExtraZlava z = new VoucherExtraZlava();
        z.xx = rs.getString(1);
        z.vazbaXx = rs.getString(2);
        z.extraKod = rs.getString(3);
        z.nazov = rs.getString(4);
        z.mnozstvo = rs.getBigDecimal(5);
        z.sumaZlava = rs.getBigDecimal(6);
        z.cenaJedn = rs.getBigDecimal(7);
        z.sadzbaDph = rs.getBigDecimal(8);
        z.gameCode = rs.getString(9);
        extraZlavy.add(z);
        }
    } finally {
      con.close(st);
      }
    }

  private static void insert(TngConnection con, String table, String cols, Object... values) throws Exception {
    PreparedStatement st = null;
    try {
      // The number of placeholders equals the number of values, for example three values give
      // "?,?,?", so cols must list exactly as many columns.
      st = con.prepareStatement("INSERT INTO " + table + "(" + cols + ") VALUES(?" + ",?".repeat(values.length - 1) + ")");
      setParams(st, values);
      con.executeUpdate(st);
    } finally {
      con.close(st);
      }
    }

  private static void setParams(PreparedStatement st, Object... values) throws Exception {
    for (int i = 0; i < values.length; i++) {
      // JDBC parameters are numbered from 1, so value i binds to position i + 1.
      st.setObject(i + 1, values[i]);
      }
    }

  // Znak do stlpca CHAR(1), '\0' ako NULL
  private static String ch(char c) {
    return (c == '\0') ? null : String.valueOf(c);
    }

  /**
   * Counterpart of ch: takes the first character, with '\0' as the fallback handed to
   * strFirstChar.
   */
  private static char chr(String s) {
    return TngUtilities.strFirstChar(s, '\0');
    }

  private static String bool(boolean b) {
    // False is written as NULL, not as a separate letter, which is what load's non-null test
    // expects.
    return b ? "A" : null;
    }

  private static Timestamp ts(Date d) {
    return (d == null) ? null : new Timestamp(d.getTime());
    }
  }
