/*
 * Loads a product row by code and finds its valid price for a price group and day. Classification
 * methods decide whether the product is a mobile top-up, an Aircash Abon coupon or a Coop gift
 * card. Voucher.loadItems calls load for every stored item, and findCena requires load or kod to
 * be set first, because it filters by kod.
 */
package kasa;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.plugin.Coop;

/**
 * Tovar polozky dokladu (tabulka tovary, kod je tovary.xx).
 */
public class VoucherTovar {
  // Tovarova skupina kuponov Aircash Abon
  public static final String ABON_TOVSKUP = "ABON";

  public String     kod;
  public String     nazov;
  public String     ean;                   // Hlavny ciarovy kod (tovbarcode.hlavny)
  public String     mj;
  public String     tovskup;
  public String     znacka;                // Znacka (pri dobiti mobilu operator)
  public char       kategoria;
  public char       ekasaKtg;              // Vlastna kategoria polozky v eKase
  public char       jedloSoSebou;          // '\0' nie je jedlo, 'A' so sebou 19 %, ine 23 %
  public boolean    lenCele;               // Len celociselne mnozstvo
  public int        balenie;               // Pocet kusov v baleni, 0 bez balenia
  public BigDecimal sadzbaDph;
  public String     zarzlav;               // Skupina predzarucnej zlavy (c_skzarzlav.xx)

  // Nacita tovar podla kodu, false ak neexistuje
  public boolean load(TngConnection con, String kod) throws Exception {
    // kod is set even when no row is found, so a missing product still keeps its code.
    this.kod = kod;
    PreparedStatement st = null;

    try {
      // The subquery picks the greatest code among the barcodes marked as main; it is null when
      // the product has none.
      st = con.prepareStatement("SELECT nazov,mj,tovskup,znacka,kategoria,ekasaktg,jedlososebou,lencele,balenie,sadzbadph,zarzlav,"
        + "(SELECT max(barcode) FROM tovbarcode B WHERE B.kod=T.xx AND B.hlavny IS NOT NULL) FROM tovary T WHERE xx=?");
      st.setString(1, kod);
      ResultSet rs = con.executeQuery(st);
      if (rs.next() == false) {
        return false;
        }

      nazov = rs.getString(1);
      mj = rs.getString(2);
      tovskup = rs.getString(3);
      znacka = rs.getString(4);
      // An empty or null column becomes '\0', which the fields below treat as no category or not a
      // meal.
      kategoria = TngUtilities.strFirstChar(rs.getString(5), '\0');
      ekasaKtg = TngUtilities.strFirstChar(rs.getString(6), '\0');
      jedloSoSebou = TngUtilities.strFirstChar(rs.getString(7), '\0');
      // Any non-null value means whole quantities only.
      lenCele = rs.getString(8) != null;
      // A NULL pack size reads as 0 through JDBC getInt, which means no pack.
      balenie = rs.getInt(9);
      sadzbaDph = rs.getBigDecimal(10);
      zarzlav = rs.getString(11);
      ean = rs.getString(12);
      return true;
    } finally {
      con.close(st);
      }
    }

  /**
   * Cena v cenovej skupine platna k datumu; akciova cena ma prednost pred beznou, novsia pred
   * starsou. Bez ceny null. Volajuci davaju akcia a censkupZaklad null.
   */
  public VoucherCena findCena(TngConnection con, String censkup, Date datum, String akcia, String censkupZaklad) throws Exception {
    PreparedStatement st = null;

    try {
      // NVL2 sorts promotion rows before regular ones, and platod DESC then puts the newest first,
      // so the first row wins. Example: a regular price valid from day 1 and a promotion valid
      // from day 10 to day 20 give the promotion on day 15 and the regular price on day 21.
      st = con.prepareStatement("SELECT akcia,sadzbadph,cenasdph,cenabdph,zlavatyp,zlavaakcia,zlavabal FROM cennik"
        + " WHERE censkup=? AND tovar=? AND platod<=? AND (platdo IS NULL OR platdo>=?)"
        + " ORDER BY NVL2(akcia,0,1),platod DESC");
      // Time of day is dropped, and the same day bounds both the start and the open-ended or
      // inclusive end of validity.
      java.sql.Date d = TngConnection.getSqlDateOnly(datum);
      st.setString(1, censkup);
      st.setString(2, kod);
      st.setDate(3, d);
      st.setDate(4, d);
      ResultSet rs = con.executeQuery(st);
      if (rs.next() == false) {
        return null;
        }

      VoucherCena c = new VoucherCena();
      c.censkup = censkup;
      c.akcia = rs.getString(1);
      // The VAT rate falls back to the product's own rate, and to zero when that is also missing.
      c.sadzbaDph = (rs.getBigDecimal(2) != null) ? rs.getBigDecimal(2) : KasaUtilities.nullToZero(sadzbaDph);
      c.cenaSdph = rs.getBigDecimal(3);
      // A missing net price is derived from the gross price and the chosen rate through
      // calcCenaBd5.
      c.cenaBdph = (rs.getBigDecimal(4) != null) ? rs.getBigDecimal(4) : KasaUtilities.calcCenaBd5(c.cenaSdph, c.sadzbaDph);
      // A missing discount type defaults to 'B', matching the VoucherCena default.
      c.zlavaTyp = TngUtilities.strFirstChar(rs.getString(5), 'B');
      c.zlavaAkcia = KasaUtilities.zeroToNull(rs.getBigDecimal(6));
      c.zlavaBal = KasaUtilities.zeroToNull(rs.getBigDecimal(7));
      return c;
    } finally {
      con.close(st);
      }
    }

  // Dobitie mobilu
  public boolean isMobile() {
    // Compared with the configured group, so no product is a top-up while that setting is null.
    return tovskup != null && tovskup.equals(KasaShare.config.tovskupMobile);
    }

  // Kupon Aircash Abon
  public boolean isAbon() {
    return ABON_TOVSKUP.equals(tovskup);
    }

  // Darcekova karta Coop Bonus
  public boolean isCoopDcard() {
    return kod != null && kod.startsWith(Coop.ITEM_CODE_DCARD_PREFIX);
    }

  // Nazov, s preferPlu pred nim kod tovaru (PLU)
  public String getNazov(boolean preferPlu) {
    // The code is put before the name also when the name is empty, joined with a space through
    // TngUtilities.strExt.
    if (preferPlu || TngUtilities.isEmpty(nazov)) {
      return TngUtilities.strExt(kod, " ", nazov);
      }

    return nazov;
    }

  @Override
  public String toString() {
    // Falls back to the product code when the name is empty.
    return TngUtilities.isEmpty(nazov) ? kod : nazov;
    }
  }
