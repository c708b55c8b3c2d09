/*
 * Holds one VAT line of a document, keyed by rate and VAT flag, and turns a flag character into
 * its display text.
 */
package kasa.device;

import java.math.BigDecimal;

import kasa.library.Nat;

/**
 * Rozpis DPH dokladu pre jednu sadzbu a priznak DPH: zaklad, dan a suma s DPH.
 */
public class FiskalVat {
  public static final BigDecimal TAX_ZERO = BigDecimal.ZERO;

  public BigDecimal sadzba;
  public char       flgDph;
  public BigDecimal bdph;
  public BigDecimal dan;
  public BigDecimal sdph;

  /**
   * Priznak DPH: 'A' ceny s DPH, 'B' ceny bez DPH (dan sa pripocita), 'C' oslobodene od DPH,
   * 'D' prenesenie danovej povinnosti (C a D maju nulovu sadzbu).
   */
  public static String getTextFlgDph(char flgDph) {
    switch (flgDph) {
      case 'A': return Nat.x("s DPH");
      case 'B': return Nat.x("bez DPH");
      case 'C': return Nat.x("osloboden\u00e9 od DPH");
      case 'D': return Nat.x("prenesenie da\u0148ovej povinnosti");
      // Any other character, including a lower-case letter, ends up here and is put into the
      // message through %1.
      default: return Nat.x("nezn\u00e1my pr\u00edznak DPH %1", flgDph);
      }
    }
  }
