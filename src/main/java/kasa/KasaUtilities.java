/*
 * Static helpers for money amounts, prices without VAT, the accounting date and barcode lookup.
 * The arithmetic methods depend only on their arguments. findBarcode reads the shared local
 * connection and warns the cashier when nothing matches.
 */
package kasa;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;

import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.swing.TngSwing;

/**
 * Pomocne vypocty pokladnice: sumy, ceny bez DPH, uctovny datum a hladanie ciaroveho kodu.
 */
public class KasaUtilities {

  /**
   * Zero with scale 2, e.g. a starting total that prints as 0.00.
   */
  public static final BigDecimal SUMA_ZERO = new BigDecimal("0.00");

  private static final BigDecimal BIG_100 = new BigDecimal("100");

  public static BigDecimal nullToZero(BigDecimal n) {
    return (n == null) ? BigDecimal.ZERO : n;
    }

  public static BigDecimal zeroToNull(BigDecimal n) {
    return (n == null || n.signum() == 0) ? null : n;
    }

  // Cele cislo, napr. 2.000 ano, 1.5 nie
  public static boolean isInteger(BigDecimal n) {
    // Zero is tested separately. A whole number with a negative scale also counts, e.g. 100 strips
    // to 1E+2 with scale -2.
    return n != null && (n.signum() == 0 || n.stripTrailingZeros().scale() <= 0);
    }

  // Suma polozky zo zaokruhlenej ceny, na 2 desatinne miesta
  public static BigDecimal calcSumaItem(BigDecimal cena, BigDecimal mnozstvo) {
    // Rounds half up to cents, e.g. price 0.333 times quantity 3 is 0.999, which becomes 1.00.
    return cena.multiply(mnozstvo).setScale(2, RoundingMode.HALF_UP);
    }

  // Cena bez DPH na 5 desatinnych miest, napr. 12.30 pri sadzbe 23 da 10.00000
  public static BigDecimal calcCenaBd5(BigDecimal cenaSdph, BigDecimal sadzba) {
    if (cenaSdph == null) {
      return null;
      }

    BigDecimal koef = BIG_100.add(nullToZero(sadzba));
    // Divides by 100 plus the rate, with a missing rate counting as zero; e.g. 10.00 at rate 20
    // gives 1000 / 120 = 8.33333.
    return cenaSdph.multiply(BIG_100).divide(koef, 5, RoundingMode.HALF_UP);
    }

  // Aktualny uctovny datum: dnesok bez casu
  public static Date calcDateUctAcutal() {
    // Uses the default time zone and clears all time fields to midnight.
    Calendar c = Calendar.getInstance();
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTime();
    }

  /**
   * Tovar k ciarovemu kodu z tovbarcode. Pri viacerych ma prednost tovar s cenou v cenovej skupine
   * dokladu k jeho datumu, potom hlavny kod. Ak tovar neexistuje, povie to pokladnikovi a vrati null.
   */
  public static BarcodeItem findBarcode(String barcode, Voucher voucher) throws Exception {
    TngConnection con = KasaShare.connectionLocal;
    PreparedStatement st = null;
    String kod = null;

    try {
      // Open-ended validity (platdo null) counts as a valid price. Rows equal on both preferences
      // fall back to the smallest code, and only the first row is read.
      st = con.prepareStatement("SELECT kod FROM tovbarcode B WHERE barcode=? ORDER BY CASE WHEN EXISTS(SELECT 1 FROM cennik C"
        + " WHERE C.tovar=B.kod AND C.censkup=? AND C.platod<=? AND (C.platdo IS NULL OR C.platdo>=?)) THEN 0 ELSE 1 END,NVL2(hlavny,0,1),kod");
      java.sql.Date datum = TngConnection.getSqlDateOnly(voucher.getDateUct());
      // Only the lookup uses the trimmed barcode; the warning and the result keep the value as
      // given.
      st.setString(1, barcode.trim());
      st.setString(2, voucher.censkup);
      st.setDate(3, datum);
      st.setDate(4, datum);
      ResultSet rs = con.executeQuery(st);
      if (rs.next()) {
        kod = rs.getString(1);
        }
    } finally {
      // The statement is closed even when the query throws.
      con.close(st);
      }

    if (kod == null) {
      TngSwing.msgWarning(Nat.x("Tovar s \u010diarov\u00fdm k\u00f3dom %1 neexistuje", barcode));
      return null;
      }

    return new BarcodeItem(barcode, kod);
    }
  }
