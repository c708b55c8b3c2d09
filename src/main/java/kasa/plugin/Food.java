/*
 * Checks the quantity of a subsidized meal before it enters a voucher; the only rule lives in
 * validateMn.
 */
package kasa.plugin;

import java.math.BigDecimal;

import kasa.VoucherItem;
import kasa.library.Nat;
import kasa.swing.TngSwing;

/**
 * Stravovanie zamestnancov (Food): dotovane jedla.
 */
public class Food {

  // Dotovane jedlo (dotaciaPx) sa predava len po jednom kuse, inak povie preco a vrati false
  public static boolean validateMn(VoucherItem vi, BigDecimal mn) {
    // The null character means the item has no dotaciaPx, and then any quantity passes. abs makes
    // -2 fail like 2, while -1, 0 and 1 pass. msgWarning always returns false, so the warning's
    // result is the answer.
    if (vi.dotaciaPx != '\0' && mn.abs().compareTo(BigDecimal.ONE) > 0) {
      return TngSwing.msgWarning(Nat.x("Dotovan\u00e9 jedlo %1 m\u00f4\u017ee ma\u0165 mno\u017estvo najviac 1", vi.toString()));
      }

    return true;
    }
  }
