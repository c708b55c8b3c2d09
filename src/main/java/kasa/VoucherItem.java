/*
 * Holds one line of a sales document: the item, its quantity, its VAT rate and flag, and the chain
 * from list price through discounts to unit price and line total, both with and without VAT. A
 * price comes from one of three paths: setCena from a price-list entry, setCenaZavazna for a fixed
 * price, or setCenaNone, which clears both price and discounts. Each path, and the manual edits,
 * end in recalc, which picks a discount percentage by zlavaTyp and derives cena and suma from
 * cena_t. Net values are cleared on every recalc and must be rebuilt with recalcCenaBezDph. The
 * remaining methods classify the line for colouring, printing, promotions, takeaway VAT and fiscal
 * storno.
 */
package kasa;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kasa.device.FiskalVat;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.plugin.Food;
import kasa.swing.TngSwing;

/**
 * Položka dokladu.
 */
public class VoucherItem implements Cloneable {
  // Konstanty
  public static final BigDecimal BIG_100          = new BigDecimal("100");
  /**
   * Used only by calcZlavaPostupne, as 100 × 100, to combine two percentages on a scale of
   * hundreds.
   */
  public static final BigDecimal BIG_10000        = new BigDecimal("10000");
  /**
   * Values of inaCena; any value other than INA_CENA_NONE stops changeMnozstvo and
   * changeFlgdphAndRecalc from reloading the price from the price list.
   */
  public static final char       INA_CENA_NONE    = '\0';
  public static final char       INA_CENA_RUCNA   = 'A';
  public static final char       INA_CENA_ZAVAZNA = 'B';
  /**
   * Values of blokTyp; master and child pairs mark container lines and the lines inside them, and
   * child set lines are neither printed nor coloured as normal items.
   */
  public static final char       BLOK_NONE        = '~';
  public static final char       BLOK_MASTER_OBAL = 'A';
  public static final char       BLOK_CHILD_OBAL  = 'B';
  public static final char       BLOK_MASTER_SADA = 'C';
  public static final char       BLOK_CHILD_SADA  = 'D';
  private static final BigDecimal SADZBA_DPH_5    = new BigDecimal("5");
  private static final BigDecimal SADZBA_DPH_19   = new BigDecimal("19");
  private static final BigDecimal SADZBA_DPH_23   = new BigDecimal("23");
  // Premenne
  public VoucherTovar         tovar;

  // Zakladne
  public String               xx;                    // Interne
  public String               predavac;
  public String               censkup;
  public String               akcia;
  /**
   * Takes the rate from the price entry or the item, except for flgDph 'C' or 'D', where it is
   * forced to FiskalVat.TAX_ZERO; the takeaway logic may later swap it between SADZBA_DPH_5 and a
   * higher rate.
   */
  public BigDecimal           sadzbaDph;             // Vzdy realna sadzba !!
  /**
   * 'A' makes resolveCenaT take the gross list price; any other value makes it take the net one.
   */
  public char                 flgDph = 'A';          // flgDph = flag = nastavenie
  public BigDecimal           mnozstvo;
  public boolean              balenie;
  /**
   * Quantity still free for promotion matching; filled by resetNz and tested by canUseInAkciaNz.
   */
  public BigDecimal           mnnz;
  public String               ekasaOrigdok;          // Pre stornovacie pokladnice

  // Kontajnerove
  public char                 blokTyp = BLOK_NONE;
  public String               blokXx;

  // Zlavy
  public char                 zlavaTypCennik;        // Zlavovy typ nastaveny v cenniku
  public char                 zlavaTyp;              // Zlavovy typ
  public boolean              zrusitZlavy;           // Ak je nastavene, ziadna zlava sa nepouzije
  // Zlava z ceny
  public BigDecimal           zl_t;                  // Vysledna tovarova zlava
  public BigDecimal           zl_ta;                 // Akciova
  public BigDecimal           zl_tb;                 // Balena
  public BigDecimal           zl_ts;                 // Skupinova
  public BigDecimal           zl_tz;                 // Predzarucna
  // Vypocitane (vsetko s DPH !!)
  public BigDecimal           zlava;                 // Zlava v percentach
  public BigDecimal           cennik;                // Cena z cennika s DPH
  public BigDecimal           cena_t;                // Cena pred zlavou
  public BigDecimal           cena;                  // Vysledna cena po zlave
  public BigDecimal           suma;                  // Suma zo zaokruhlenej ceny
  // Vypocitane (bez DPH !!)
  public BigDecimal           cennikBezDph;          // Cena z cennika bez DPH
  public BigDecimal           cena_tBezDph;          // Cena bez DPH pred zlavou
  public BigDecimal           cenaBezDph;            // Vysledna cena bez DPH
  public BigDecimal           sumaBezDph;

  // Servisne
  public String               vyrcislo;              // Vyrobne cislo / ciarovy kod
  public String               znazov;                // Zmeneny nazov polozky
  public String               poznamka;
  public Date                 zaruka;                // Datum konca zaruky
  public boolean              zmazany;               // Stornovana polozka
  public char                 inaCena;               // Ina cena (rucna / zavazna)
  public char                 dotaciaPx;             // Dotacia
  public BigDecimal           zlavaDoklad;           // Dokladova zlava
  public int                  ucet;
  public String               ucetXx;                // Polozka prisla z uctu
  public String               kosikXx;               // Polozka prisla z kosika
  public String               obpXx;                 // Polozka prisla z obj. pl.
  public String               extdocLocalXx;         // Polozka prisla z externeho lokalneho dok.
  public String               extdocCentralXx;       // Polozka prisla z externeho centralneho dok.
  public String               str;                   // Stredisko do faktur
  public String               zak;                   // Zakazka do faktur
  public String               kp;

  public boolean jedloSoSebouZapnute;

  // Intern
  private VoucherCena         cenaUsed;              // Cena z cennika pouzita v setCena

  public VoucherItem() {
    }

  // Konstruktor
  public VoucherItem(VoucherTovar tovar, BigDecimal mn, String censkup) {
    // Each line built this way gets a fresh xx from the connection, while the no-argument
    // constructor leaves every field unset.
    xx = TngConnection.getNewXx();

    this.tovar = tovar;
    this.mnozstvo = mn;
    this.censkup = censkup;

    // tovar must already be assigned, because setCenaNone reads tovar.sadzbaDph.
    setCenaNone('A');
    }

  // Ziskanie polozky
  public static VoucherItem create(String kod, BigDecimal mn, String censkup) throws Exception {
    // Create new
    VoucherTovar tovar = new VoucherTovar();
    // The item definition is read from the local database by code before the line exists, so a
    // failed load throws and no line is created.
    tovar.load(KasaShare.connectionLocal, kod);

    return new VoucherItem(tovar, mn, censkup);
    }

//--- Pomocne

  private static BigDecimal calcZlavaPostupne(BigDecimal zlavaDoklad, BigDecimal zlavaTovar) {
    if (zlavaDoklad == null) {
      zlavaDoklad = BigDecimal.ZERO;
      }

    if (zlavaTovar == null) {
      zlavaTovar = BigDecimal.ZERO;
      }

    // zlava = (10000 - (100 - zlavaDoklad) * (100 - zlavaTovar)) / 100
    BigDecimal dx = BIG_100.subtract(zlavaDoklad);
    BigDecimal tx = BIG_100.subtract(zlavaTovar);
    BigDecimal zlava = dx.multiply(tx);
    zlava = BIG_10000.subtract(zlava);
    zlava = zlava.setScale(0, RoundingMode.HALF_UP);
    zlava = zlava.divide(BIG_100, 2, RoundingMode.HALF_UP);
    zlava = TngUtilities.trimDecimals(zlava, 0, 2);

    return (zlava.signum() == 0) ? null : zlava;
    }

  // Vrati zlavu v percentach (alebo null)
  public static BigDecimal calcZlavaFromCeny(BigDecimal cenaOld, BigDecimal cenaNew) {
    if (cenaOld == null || cenaNew == null) {
      return null;
      }

    if (cenaOld.signum() == 0) { // Delenie nulou
      return null;
      }

    if (cenaOld.compareTo(cenaNew) == 0) { // Aby pri tom nevyslo nieco ako 0.01
      return null;
      }

    BigDecimal ret = cenaNew.divide(cenaOld, 5, RoundingMode.HALF_UP);
    ret = ret.movePointRight(2); // Aby bolo percento
    ret = BIG_100.subtract(ret);
    ret = TngUtilities.trimDecimals(ret, 0, 2);
    return ret;
    }

  // Farba riadku podla hodnot z tabulky
  public static Color getRowColor(Object oZmazany, Object oKod, Object oBlokTyp, Object oMn) {
    BigDecimal mn = (oMn instanceof BigDecimal) ? (BigDecimal) oMn : null;
    // A missing or empty block cell falls back to BLOK_NONE.
    char blokTyp = TngUtilities.strFirstChar((oBlokTyp == null) ? null : oBlokTyp.toString(), VoucherItem.BLOK_NONE);

    if (oZmazany != null) {
      return Design.COLOR_DELETED;
      }

    if (blokTyp == VoucherItem.BLOK_CHILD_SADA) {
      return Design.COLOR_CHILD_SADA;
      }

    if (VoucherExtraZlava.isExtraKod((String) oKod)) {
      return Design.COLOR_EXTRA_ZLAVA;
      }

    if (mn != null && mn.signum() <= 0) {
      return Design.COLOR_WARNING;
      }

    return null;
    }

  // throw ak je problem
  public static VoucherItem createRetpackItem(VoucherTovar retpckTovar, BigDecimal unitPrice, int quantity, String barcode) throws Exception {
    String censkup = KasaShare.config.censkup;
    VoucherItem vi = new VoucherItem(retpckTovar, new BigDecimal(-quantity), censkup);
    vi.setCenaZavazna(unitPrice, unitPrice, retpckTovar.sadzbaDph);
    // Only the first 30 characters of the barcode are kept in vyrcislo.
    vi.vyrcislo = TngUtilities.strTruncate(barcode, 30);
    return vi;
    }

  // throw ak je problem
  public static VoucherItem createDcardItem(VoucherTovar dcardTovar, BigDecimal amount, String barcode) throws Exception {
    String censkup = KasaShare.config.censkup;
    VoucherItem vi = new VoucherItem(dcardTovar, new BigDecimal(-1), censkup);
    vi.setCenaZavazna(amount, amount, dcardTovar.sadzbaDph);
    vi.vyrcislo = TngUtilities.strTruncate(barcode, 30);
    return vi;
    }

  /**
   * The date is ignored; the rate is always SADZBA_DPH_23.
   */
  public static BigDecimal getSadzbaDarcekDefault(Date datum) {
    return SADZBA_DPH_23;
    }

//--- Navratove

  public VoucherItem copy() throws CloneNotSupportedException {
    // Object.clone copies field by field, so the copy shares its tovar object with this line.
    return (VoucherItem) clone();
    }

//--- Rucna cena

  // Zrusi cenu z cennika a vsetky zlavy
  public void setCenaNone(char flgDph) {
    // flgDph is set first, because the rate chosen just below depends on it.
    this.flgDph = flgDph;
    cenaUsed = null;
    akcia = null;
    // Needs tovar to be non-null; a null item rate becomes zero.
    sadzbaDph = (flgDph != 'C' && flgDph != 'D') ? KasaUtilities.nullToZero(tovar.sadzbaDph) : FiskalVat.TAX_ZERO;

    cennik = null;
    cena_t = BigDecimal.ZERO;

    // With zlavaTyp 'B', recalc returns zl_t, and zl_t is set to null further down, so the line
    // ends up with no discount. inaCena is left unchanged.
    zlavaTypCennik = 'B';
    zlavaTyp = 'B';
    zlavaDoklad = null;
    zrusitZlavy = false;

    zl_ta = null; // Inak to moze zostat a zle vypocitat
    zl_tb = null;
    zl_ts = null;
    zl_tz = null;
    zl_t = null;

    recalc();
    }

  // Nastavi cenu pre mobilneho abonenta
  public void setCenaForMobileAbon(BigDecimal price, BigDecimal sadzbaDph) {
    cenaUsed = null;
    zlavaTypCennik = 'A';
    zlavaTyp = 'A';
    this.sadzbaDph = KasaUtilities.nullToZero(sadzbaDph);
    flgDph = 'A';
    cennik = price;
    cena_t = price;
    cena = price;
    suma = KasaUtilities.calcSumaItem(cena, mnozstvo);
    cenaBezDph = null;
    }

  // Nastavi cenu z cennika
  public void setCena(VoucherCena cenaUsed, char flgDph, BigDecimal zlavaDoklad, boolean zrusitZlavy, String odbskupDoklad, Date datumDoklad) {
    // Interne premenne
    this.cenaUsed = cenaUsed;
    censkup = cenaUsed.censkup;
    akcia = cenaUsed.akcia;
    sadzbaDph = (flgDph != 'C' && flgDph != 'D') ? cenaUsed.sadzbaDph : FiskalVat.TAX_ZERO;
    this.flgDph = flgDph;
    cennik = cenaUsed.cenaSdph;
    cennikBezDph = cenaUsed.cenaBdph;
    zlavaTypCennik = cenaUsed.zlavaTyp;
    zlavaTyp = cenaUsed.zlavaTyp;
    this.zlavaDoklad = zlavaDoklad;
    this.zrusitZlavy = zrusitZlavy;

    zl_ta = cenaUsed.zlavaAkcia;
    zl_tb = cenaUsed.zlavaBal;
    zl_ts = findSkupinovaZlavaSafe(odbskupDoklad);
    zl_tz = findPredzarucnaZlavaSafe(datumDoklad);
    zl_t = calcZlavaT();
    cena_t = resolveCenaT();

    recalc();
    }

  // Nastavi zavaznu cenu, zlavy sa nepouziju
  public void setCenaZavazna(BigDecimal cenaSdph, BigDecimal cenaBdph, BigDecimal sadzbaDph) {
    if (cenaSdph == null) {
      throw new IllegalArgumentException(Nat.nox("Cena s DPH je null"));
      }

    if (cenaBdph == null) {
      throw new IllegalArgumentException(Nat.nox("Cena bez DPH je null"));
      }

    if (sadzbaDph == null) {
      throw new IllegalArgumentException(Nat.nox("Sadzba DPH je null"));
      }

    // Nastavi cenu a sumu a inu cenu podla toho
    inaCena = INA_CENA_ZAVAZNA;
    zlavaTyp = 'A';
    this.sadzbaDph = sadzbaDph;
    zlava = null;

    cena_t = cenaSdph;
    cena = cenaSdph;
    suma = KasaUtilities.calcSumaItem(cenaSdph, mnozstvo);

    cena_tBezDph = cenaBdph;
    }

  // Zmena flgDph a prepocet ceny
  public void changeFlgdphAndRecalc(char flgDph) {
    if (this.flgDph == flgDph) {
      return;
      }

    // Nastav
    BigDecimal sadzbaDefault = KasaUtilities.nullToZero((cenaUsed == null) ? tovar.sadzbaDph : cenaUsed.sadzbaDph);
    sadzbaDph = (flgDph != 'C' && flgDph != 'D') ? sadzbaDefault : FiskalVat.TAX_ZERO;
    this.flgDph = flgDph;

    // Prepocitaj podla novej ceny
    if (isCenaIna() == false) {
      if (cenaUsed == null) {
        return;
        }

      cena_t = resolveCenaT();
      recalc();
      }
    }

  /**
   * Needs cenaUsed to be non-null; every caller checks this or has just set it.
   */
  private BigDecimal resolveCenaT() {
    if (flgDph == 'A') {
      return cenaUsed.cenaSdph;
    } else {
      return cenaUsed.cenaBdph;
      }
    }

  /**
   * True when the quantity is a whole multiple of the package size: a package of 6 with quantity
   * 12 or −12 gives true, quantity 7 gives false, and a size of zero or less always gives false.
   */
  public boolean isCeleBalenie() {
    if (tovar.balenie <= 0) {
      return false;
      }

    return mnozstvo.remainder(new BigDecimal(tovar.balenie)).signum() == 0;
    }

  // Rucna zmena ceny
  public void changeCenaAndZlavaTyp(BigDecimal cena_t, char zlavaTyp) {
    this.cena_t = cena_t;
    this.zlavaTyp = zlavaTyp;
    inaCena = INA_CENA_RUCNA;

    recalc();
    }

  /**
   * Returns the reason why the item discount cannot be changed, or null if it can. A deleted line
   * is checked first, then the price-list ban ('A') and document-only ('D') types, then a current
   * type of 'A' left by a price change.
   */
  public String checkChangeZlava() {
    if (zmazany) {
      return Nat.x("Polo\u017eka %1 nem\u00e1 povolen\u00fa zmenu tovarovej z\u013eavy, je zru\u0161en\u00e1", toString());
    } else if (zlavaTypCennik == 'A') {
      return Nat.x("Polo\u017eka %1 nem\u00e1 povolen\u00fa zmenu tovarovej z\u013eavy, m\u00e1 z\u00e1kaz z\u013eavy", toString());
    } else if (zlavaTypCennik == 'D') {
      return Nat.x("Polo\u017eka %1 nem\u00e1 povolen\u00fa zmenu tovarovej z\u013eavy, m\u00e1 povolen\u00fa len dokladov\u00fa z\u013eavu", toString());
    } else if (zlavaTyp == 'A') {
      return Nat.x("Polo\u017eka %1 nem\u00e1 povolen\u00fa zmenu tovarovej z\u013eavy, pri zmene ceny nebola z\u013eava povolen\u00e1", toString());
    } else {
      return null;
      }
    }

  /**
   * These are the four zlavaTyp values for which calcZlava reads zl_t; 'D' uses only the document
   * discount, and other values give no discount.
   */
  public boolean canChangeZlava() {
    return (zlavaTyp == 'B') || (zlavaTyp == 'C') || (zlavaTyp == 'E') || (zlavaTyp == 'F');
    }

  // Rucna zmena zlavy
  public void changeZlava(BigDecimal zl_t, char zlavaTyp) {
    this.zl_t = zl_t;
    this.zlavaTyp = zlavaTyp;
    inaCena = INA_CENA_RUCNA;

    recalc();
    }

//--- Prepocty

  public void changeMnozstvo(BigDecimal mnozstvo) {
    this.mnozstvo = mnozstvo;

    // Ak nie je dojednana ina cena
    if (isCenaIna() == false && cenaUsed != null) {
      zl_t = calcZlavaT();
      cena_t = resolveCenaT();
      }

    recalc();
    }

  // Prepocita zlavu, cenu a sumu; hodnoty bez DPH sa zrusia
  public void recalc() {
    cenaBezDph = null;
    sumaBezDph = null;

    zlava = calcZlava();
    cena = Voucher.calcCenaZlav(cena_t, zlava, KasaShare.config.zlavnenaCenaDesatiny);
    suma = KasaUtilities.calcSumaItem(cena, mnozstvo);
    }

  /**
   * For a fixed price with a given net price, the discount is applied to that net price directly.
   * Otherwise the rate is zero unless flgDph is 'A', because for the other flags resolveCenaT
   * already took the net list price into cena_t.
   */
  public void recalcCenaBezDph(char typDokladu) {
    // Zavazna cena ma cenu bez DPH zadanu
    if (isCenaZavazna() && cena_tBezDph != null) {
      cenaBezDph = Voucher.calcCenaZlav(cena_tBezDph, zlava, 5);
      sumaBezDph = KasaUtilities.calcSumaItem(cenaBezDph, mnozstvo);
    } else {
      BigDecimal actualSadzbaDph = (flgDph == 'A') ? sadzbaDph : FiskalVat.TAX_ZERO;

      // For document types 'B' and 'I', the list net price is used only while cena_t still equals
      // the gross list price. For example, a price changed by hand from 12.30 to 10.00 makes the
      // code derive the net price from 10.00 and the rate instead.
      if (typDokladu == 'B' || typDokladu == 'I') {
        // Cena bez DPH z cennika
        cena_tBezDph = cennikBezDph;

        // Ak sa cena lisi od cennika, prepocitaj zo sadzby
        if (cennikBezDph == null || cennik == null || cennik.compareTo(cena_t) != 0) {
          cena_tBezDph = KasaUtilities.calcCenaBd5(cena_t, actualSadzbaDph);
          }

        cenaBezDph = Voucher.calcCenaZlav(cena_tBezDph, zlava, 5);
      } else {
        // For other document types, both net prices are derived from the gross ones, and the
        // discount is not applied a second time.
        cena_tBezDph = KasaUtilities.calcCenaBd5(cena_t, actualSadzbaDph);
        cenaBezDph = KasaUtilities.calcCenaBd5(cena, actualSadzbaDph);
        }

      sumaBezDph = KasaUtilities.calcSumaItem(cenaBezDph, mnozstvo);
      }
    }

  // Zlava v percentach
  private BigDecimal calcZlava() {
    if (zrusitZlavy == true) {
      return null;
      }

    if (zlavaTyp == 'D') {
      return zlavaDoklad;
      }

    if (zlavaTyp == 'B') {
      return zl_t;
      }

    if (zlavaTyp == 'C') {
      return calcZlavaSucet(zlavaDoklad, zl_t);
      }

    if (zlavaTyp == 'E') {
      return calcZlavaPostupne(zlavaDoklad, zl_t);
      }

    if (zlavaTyp == 'F') {
      return calcZlavaMaximum(zlavaDoklad, zl_t);
      }

    return null;
    }

  /**
   * With 10 and 20 the result is 30; null counts as zero, and a total of zero is returned as null.
   */
  private BigDecimal calcZlavaSucet(BigDecimal zlavaDoklad, BigDecimal zlavaTovar) {
    BigDecimal zlava = (zlavaDoklad != null) ? zlavaDoklad : BigDecimal.ZERO;

    if (zlavaTovar != null && zlavaTovar.signum() != 0) {
      zlava = zlava.add(zlavaTovar);
      }

    return (zlava.signum() == 0) ? null : zlava;
    }

  /**
   * With 10 and 20 the result is 20. If the item discount is null or zero, the document discount
   * is returned unchanged.
   */
  private BigDecimal calcZlavaMaximum(BigDecimal zlavaDoklad, BigDecimal zlavaTovar) {
    BigDecimal zlava = (zlavaDoklad != null) ? zlavaDoklad : BigDecimal.ZERO;

    if (zlavaTovar != null && zlavaTovar.signum() != 0) {
      zlava = zlava.max(zlavaTovar);
      }

    return (zlava.signum() == 0) ? null : zlava;
    }

  // Akciova zlava (+ balena pri celom baleni), potom maximum so skupinovou a predzarucnou
  private BigDecimal calcZlavaT() {
    BigDecimal z = KasaUtilities.nullToZero(zl_ta);

    if (isCeleBalenie()) {
      z = z.add(KasaUtilities.nullToZero(zl_tb));
      }

    z = z.max(KasaUtilities.nullToZero(zl_ts));
    z = z.max(KasaUtilities.nullToZero(zl_tz));

    return KasaUtilities.zeroToNull(z);
    }

  // Vysledok je cislo alebo null ak sa to neda
  private BigDecimal findSkupinovaZlavaSafe(String odbskup) {
    // The lookup needs both the customer group of the document and the item group; without either
    // there is no group discount.
    if (TngUtilities.isEmpty(odbskup) || TngUtilities.isEmpty(tovar.tovskup)) {
      return null;
      }

    try {
      BigDecimal zlava = (BigDecimal) KasaShare.connectionLocal.queryObject(
        "SELECT zlava FROM skzlav" +
        " WHERE odbskup='" + odbskup.replace("'", "''") + "' and druh='" + tovar.tovskup.replace("'", "''") + "'");

      return KasaUtilities.zeroToNull(zlava);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return null;
      }
    }

  // Vysledok je cislo alebo null ak sa to neda
  private BigDecimal findPredzarucnaZlavaSafe(Date datumDoklad) {
    // Items without a pre-warranty scheme get no such discount.
    if (TngUtilities.isEmpty(tovar.zarzlav)) {
      return null;
      }

    try {
      // With no warranty date this is Integer.MAX_VALUE, which only a threshold of at least that
      // size can reach.
      int days = dniDoZaruky(datumDoklad);

      Object[] o = KasaShare.connectionLocal.queryObjects(
      "SELECT dni1,dni2,dni3,zlava1,zlava2,zlava3 FROM c_skzarzlav" +
      " WHERE xx='" + tovar.zarzlav.replace("'", "''") + "'");
      // No scheme row means no discount.
      if (o == null) {
        return null;
        }

      BigDecimal useDays = null;
      BigDecimal useZlava = null;
      BigDecimal fdays = new BigDecimal(days);

      // Pouzije sa najmensi prah dni, do ktoreho pocet dni do zaruky spada
      for (int i = 0; i < 3; ++i) {
        BigDecimal nD = (BigDecimal) o[i];
        BigDecimal nZ = (BigDecimal) o[i + 3];

        if (nD == null || nZ == null) {
          continue;
          }

        if (useDays != null && useDays.compareTo(nD) <= 0) {
          continue;
          }

        if (fdays.compareTo(nD) <= 0) {
          useDays = nD;
          useZlava = nZ;
          }
        }

      return KasaUtilities.zeroToNull(useZlava);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return null;
      }
    }

  @Override
  public String toString() {
    // An edited name, if set, replaces the item's own name here and in getNazov.
    if (TngUtilities.isEmpty(znazov) == false) {
      return znazov;
      }

    return tovar.toString();
    }

  public String getNazov(boolean preferPlu) {
    if (TngUtilities.isEmpty(znazov) == false) {
      return znazov;
      }

    return tovar.getNazov(preferPlu);
    }

  // Polozka nie je zmazana
  public boolean isAllowed() {
    return zmazany == false;
    }

  // ask if can print
  public boolean canPrint() {
    if (isAllowed() == false) {
      return false;
      }

    if (isBlokChildSada()) {
      return false;
      }

    return true;
    }

  // Upravi null hodnoty a pocet desatinnych miest
  public void adjust() {
    mnozstvo = KasaUtilities.nullToZero(mnozstvo);
    sadzbaDph = KasaUtilities.nullToZero(sadzbaDph);

    cena = KasaUtilities.nullToZero(cena);
    cena_t = KasaUtilities.nullToZero(cena_t);
    suma = KasaUtilities.nullToZero(suma);
    zlava = KasaUtilities.zeroToNull(zlava);
    zl_t = KasaUtilities.zeroToNull(zl_t);
    zl_ta = KasaUtilities.zeroToNull(zl_ta);
    zl_tb = KasaUtilities.zeroToNull(zl_tb);
    zl_ts = KasaUtilities.zeroToNull(zl_ts);
    zl_tz = KasaUtilities.zeroToNull(zl_tz);

    mnozstvo = TngUtilities.shrinkDecimals(mnozstvo, 0);
    sadzbaDph = TngUtilities.trimDecimals(sadzbaDph, 0, 2);
    cennik = TngUtilities.trimDecimals(cennik, 2, 5);
    cena = TngUtilities.trimDecimals(cena, 2, 5);
    cena_t = TngUtilities.trimDecimals(cena_t, 2, 5);
    suma = TngUtilities.shrinkDecimals(suma, 2);
    cennikBezDph = TngUtilities.trimDecimals(cennikBezDph, 2, 5);
    cenaBezDph = TngUtilities.trimDecimals(cenaBezDph, 2, 5);
    zlava = TngUtilities.trimDecimals(zlava, 0, 2);
    zl_t = TngUtilities.trimDecimals(zl_t, 0, 2);
    zl_ta = TngUtilities.trimDecimals(zl_ta, 0, 2);
    zl_tb = TngUtilities.trimDecimals(zl_tb, 0, 2);
    zl_ts = TngUtilities.trimDecimals(zl_ts, 0, 2);
    zl_tz = TngUtilities.trimDecimals(zl_tz, 0, 2);
    }

//--- Validate

  // Validuj mnozstvo a ak nie je v poriadku to aj povedz
  public boolean validateMn(BigDecimal mn) {
    if (tovar.lenCele && KasaUtilities.isInteger(mn) == false) {
      TngSwing.msgWarning(Nat.x("Polo\u017eka %1 mus\u00ed ma\u0165 celo\u010d\u00edseln\u00e9 mno\u017estvo", tovar.toString()));
      return false;
      }

    if (Food.validateMn(this, mn) == false) {
      return false;
      }

    return true;
    }

  // Doklad 'B' pripusta polozky 'A' aj 'B', inak sa musi zhodovat
  public boolean validateFlgDph(char flgDphDoklad) {
    // A 'B' document accepts lines flagged 'A' or 'B'; any other document flag needs an exact
    // match.
    if (flgDphDoklad == 'B') {
      return (flgDph == 'A' || flgDph == 'B');
      }

    return (flgDph == flgDphDoklad);
    }

//--- Zaruka

  // Pocet dni do uplynutia zaruky, bez zaruky Integer.MAX_VALUE
  public int dniDoZaruky(Date datum) {
    // MAX_VALUE means no warranty, so no day threshold in findPredzarucnaZlavaSafe is reached.
    if (zaruka == null) {
      return Integer.MAX_VALUE;
      }

    if (datum == null) {
      // If no date is given, the current time is used.
      datum = new Date();
      }

    return TngUtilities.dateDifferenceDays(zaruka, datum);
    }

  // Typ bloku
  public boolean isBlokMasterObal() { return blokTyp == BLOK_MASTER_OBAL; }
  public boolean isBlokNone() { return blokTyp == BLOK_NONE; }
  public boolean isBlokMasterSada() { return blokTyp == BLOK_MASTER_SADA; }
  public boolean isBlokMasterAny() { return (blokTyp == BLOK_MASTER_OBAL  || blokTyp == BLOK_MASTER_SADA); }
  public boolean isBlokChildObal() { return blokTyp == BLOK_CHILD_OBAL; }
  public boolean isBlokChildSada() { return blokTyp == BLOK_CHILD_SADA; }
  public boolean isBlokChildAny()  { return (blokTyp == BLOK_CHILD_OBAL  || blokTyp == BLOK_CHILD_SADA); }

//--- Farba

  public Color getRowColor() {
    if (zmazany) {
      return Design.COLOR_DELETED;
      }

    if (hasAnySource()) {
      return Design.COLOR_UCET;
      }

    if (isBlokChildSada()) {
      return Design.COLOR_CHILD_SADA;
      }

    if (dotaciaPx != '\0') {
      return Design.COLOR_DOTACIA;
      }

    if (mnozstvo.signum() <= 0) {
      return Design.COLOR_WARNING;
      }

    return null;
    }

  public void resetNz() {
    // Deleted lines and set masters get zero remaining quantity so promotions skip them.
    if (zmazany || isBlokMasterSada()) {
      mnnz = BigDecimal.ZERO;
    } else {
      mnnz = mnozstvo;
      }
    }

  public boolean canUseInAkciaNz() {
    // mnnz must already be set, for example by resetNz, or this throws on null.
    if (mnnz.signum() == 0) {
      return false;
      }

    return true;
    }

  public boolean canUseInAkciaAll() {
    if (zmazany || isBlokMasterSada()) {
      return false;
      }

    return true;
    }

  public boolean cenaCennikExists() {
    return cenaUsed != null;
    }

  // Zaporna polozka moze potrebovat originalny doklad
  public boolean needStornoOrigdok() {
    // Only negative lines may need the original document. Set children and items with an ekasaKtg
    // category are excluded, and the fiscal device makes the final decision.
    if (suma.signum() >= 0) {
      return false;
      }

    if (isBlokChildSada()) {
      return false;
      }

    if (tovar.ekasaKtg != '\0') {
      return false;
      }

    return KasaShare.fiskal.needItemStornoOrigdok();
    }

//--- Source

  // Polozka prisla z ineho zdroja
  public boolean hasAnySource() {
    // Non-null when the line was brought in from an account, cart, order or external document;
    // getRowColor uses this for its account colour.
    return (ucetXx != null || kosikXx != null || obpXx != null || extdocLocalXx != null || extdocCentralXx != null);
    }

  public void clearSource() {
    ucetXx = null;
    kosikXx = null;
    obpXx = null;
    extdocLocalXx = null;
    extdocCentralXx = null;
    }

//--- Merna jednotka

  public String getMjNotNull() {
    // Items with no unit of measure fall back to the translated "ks".
    return TngUtilities.isEmpty(tovar.mj) ? Nat.x("ks") : tovar.mj;
    }

  public String getMnozstvoWithMj() {
    return TngUtilities.numberToString(mnozstvo) + " " + getMjNotNull();
    }

//--- Ina cena

  public boolean isCenaIna() { return inaCena != INA_CENA_NONE; }

  public boolean isCenaRucna() { return inaCena == INA_CENA_RUCNA; }

  public boolean isCenaZavazna() { return inaCena == INA_CENA_ZAVAZNA; }

//--- Jedlo so sebou

  private BigDecimal getSadzbaJedloLow(Date datum) {
    return SADZBA_DPH_5;
    }

  private BigDecimal getSadzbaJedloHigh(Date datum) {
    // The date is ignored; items flagged 'A' get SADZBA_DPH_19, and all others get SADZBA_DPH_23.
    return (tovar.jedloSoSebou == 'A') ? SADZBA_DPH_19 : SADZBA_DPH_23;
    }

  // Moze byt jedlo so sebou
  public boolean jedloSoSebouIsPossible(Date datum) {
    if (isAllowed() == false) {
      return false;
      }

    if (tovar.jedloSoSebou == '\0') {
      return false;
      }

    BigDecimal sadzbaJedloLow = getSadzbaJedloLow(datum);

    // Only lines currently at the low rate qualify, which covers both the first switch and a line
    // already switched back.
    if (sadzbaDph.compareTo(sadzbaJedloLow) != 0) {
      return false;
      }

    if (flgDph != 'A') {
      return false;
      }

    // Child package lines and whole sets, both master and children, are excluded; set masters and
    // plain lines are allowed.
    if (blokTyp == BLOK_CHILD_OBAL || blokTyp == BLOK_MASTER_SADA || blokTyp == BLOK_CHILD_SADA) {
      return false;
      }

    return true;
    }

  // Zmeni sadzbu DPH pre jedlo so sebou
  public void jedloSoSebouChangeTax(Date datum, boolean zapnut) {
    // Only the rate changes: the gross price and total stay the same, and the cleared net values
    // must be rebuilt with recalcCenaBezDph.
    sadzbaDph = (zapnut) ? getSadzbaJedloHigh(datum) : getSadzbaJedloLow(datum);
    cenaBezDph = null;
    sumaBezDph = null;
    jedloSoSebouZapnute = zapnut;
    }

//--- Mobilny abonent

  // Auth code z vyrcislo vo formate {AC:...}, inak null
  public String getAuthCodeForMobileAbon() {
    // For vyrcislo "{AC:123}", the code cuts the 4-character "{AC:" from the start and the closing
    // brace from the end, which leaves "123". Any other shape returns null.
    String h = vyrcislo;

    if (h == null) {
      return null;
      }

    if (h.startsWith("{AC:") == false) {
      return null;
      }

    if (h.endsWith("}") == false) {
      return null;
      }

    h = TngUtilities.strCut(h, 4);
    h = TngUtilities.strCutEnd(h, 1);
    return h;
    }

  }
