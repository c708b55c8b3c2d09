/*
 * Computes the amounts that bound Coop discounts: the sum of discountable items on a document, and
 * how much discount can still be granted once the minimum copayment and the discounts already
 * booked as payments are taken off.
 */
package kasa;

import java.math.BigDecimal;
import java.util.List;

/**
 * Vypocty nad platbami dokladu pre zlavy Coop.
 */
public class VoucherPlatbyUtils {

  /**
   * Suma poloziek, ktore sa daju zlavnit: platne, s kladnou sumou, s povolenou zlavou (nie typ 'A',
   * ktory maju aj dobitia, zavazne ceny a darcekove karty) a nie deti sady.
   */
  public static BigDecimal calcItemsForZlavaCoop(Voucher voucher) {
    BigDecimal suma = KasaUtilities.SUMA_ZERO;

    for (int i = 0; i < voucher.count(); i++) {
      VoucherItem vi = voucher.get(i);
      // Example: items of 10.00 (type B), 5.00 (type A) and −2.00 (type B) give 10.00, because
      // type A and non-positive amounts are skipped.
      if (vi.isAllowed() && vi.isBlokChildSada() == false && vi.zlavaTyp != 'A' && vi.tovar.isCoopDcard() == false && vi.suma.signum() > 0) {
        suma = suma.add(vi.suma);
        }
      }

    return suma;
    }

  /**
   * Kolko este mozno dat zlavou: suma dokladu bez minimalneho doplatku (config.minDoplatokTalosZlava)
   * a bez zliav uz v platbach, okrem platby bezPlatby (null = vsetky). Nikdy menej ako nula.
   */
  public static BigDecimal calcLimitForZlava(BigDecimal sumaDoklad, List<VoucherPlatba> platby, VoucherPlatba bezPlatby) {
    // Example: document total 50.00, minimum copayment 1.00 and discount payments of 10.00 give a
    // limit of 39.00. Passing the payment being edited as bezPlatby leaves its own amount out, and
    // a negative result such as −5.00 becomes 0.
    BigDecimal limit = sumaDoklad.subtract(KasaUtilities.nullToZero(KasaShare.config.minDoplatokTalosZlava));

    for (VoucherPlatba vp : platby) {
      // Compares object identity, so bezPlatby must be the same instance as the one in the list.
      if (vp.asZlava && vp != bezPlatby) {
        limit = limit.subtract(vp.suma);
        }
      }

    return limit.max(KasaUtilities.SUMA_ZERO);
    }
  }
