/*
 * Describes one extra discount on a document, either tied to an item through that item's xx or
 * applying to the whole document. Voucher saves and loads these rows and groups the item-bound
 * ones with createMapExtraZlavyXX.
 */
package kasa;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kasa.library.TngConnection;

/**
 * Extra zlava dokladu (napr. z Coop bonusu), viazana na polozku (vazbaXx) alebo na cely doklad.
 */
public class VoucherExtraZlava {
  // Kody extra zliav zacinaju tymto znakom, kody tovarov nie
  public static final String EXTRA_KOD_PREFIX = "*";

  private static final BigDecimal BIG_100 = new BigDecimal("100");

  /**
   * Each new object gets a fresh key when constructed; loadExtraZlavy then replaces it with the
   * stored one.
   */
  public String     xx = TngConnection.getNewXx();
  public String     vazbaXx;               // xx polozky, ktorej sa zlava tyka (inak null)
  public String     extraKod;
  public String     nazov;
  public BigDecimal mnozstvo;
  public BigDecimal sumaZlava;
  public BigDecimal cenaJedn;
  public BigDecimal sadzbaDph;
  public String     gameCode;              // Hra Coop bonusu

  public boolean hasVazbaXx() {
    return vazbaXx != null;
    }

  public static boolean isExtraKod(String kod) {
    // Null-safe: a null code is never an extra-discount code.
    return kod != null && kod.startsWith(EXTRA_KOD_PREFIX);
    }

  // Zlava v percentach zo sumy, na centy, napr. 10 % z 25.55 da 2.56
  public static BigDecimal calcSumaZlava(BigDecimal suma, BigDecimal percent) {
    return suma.multiply(percent).divide(BIG_100, 2, RoundingMode.HALF_UP);
    }
  }
