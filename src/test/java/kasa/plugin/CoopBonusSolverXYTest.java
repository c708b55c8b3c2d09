/*
 * Tests the X-for-Y discount solver without network use. solver builds a CoopBonusSolverXY from
 * (EAN, quantity, unit price) triples, and bonus builds a CoopBonus with use and filter ranges, a
 * filter EAN list and a discount EAN list. resolve checks a bonus against the lines and any
 * earlier accepted results. It returns acceptance, the total discount, the lines used and a
 * message.
 */
package kasa.plugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The X-for-Y rules of CoopBonusSolverXY, without a server. */
class CoopBonusSolverXYTest {

    private static final String A = "858A", B = "858B";

    private static CoopBonus bonus(int type, String amount, int useFrom, int useTo, int filterFrom, int filterTo, String filter, String zlava) {
        CoopBonus b = new CoopBonus();
        b.bonusCode = "BON-T" + type;
        b.gameCode = "G";
        b.bonusName = "Test";
        b.bonusType = type;
        b.amount = amount == null ? null : new BigDecimal(amount);
        b.useFrom = useFrom;
        b.useTo = useTo;
        b.filterFrom = filterFrom;
        b.filterTo = filterTo;
        b.polozkaFilter = filter;
        b.polozkaZlava = zlava;
        return b;
    }

    private static CoopBonusSolverXY solver(Object... lines) {
        // The name lookup gives "name " plus the EAN, which appears in missing-item messages.
        CoopBonusSolverXY s = new CoopBonusSolverXY(ean -> "name " + ean);
        // Lines are triples, and each key uses the array index of the triple's start. The second
        // line is therefore xx3, and every line passes 20 as its last argument.
        for (int i = 0; i < lines.length; i += 3) {
            s.addItemXY("xx" + i, (String) lines[i], (Integer) lines[i + 1], new BigDecimal((String) lines[i + 2]), new BigDecimal("20"));
        }
        return s;
    }

    @Test
    void twoPlusOneFreeNeedsTheFilterAndTakesTheDearestUnit() throws Exception {
        // The filter range 2..2 requires two A units as the condition, and the use range 1..1
        // discounts one unit.
        CoopBonus b = bonus(CoopBonus.TYP_XY_ZADARMO, null, 1, 1, 2, 2, A, A);
        // Of three A units, the dearest (1.50 on xx3) is free, and the two units on xx0 are the
        // condition.
        CoopBonusXY r = solver(A, 2, "1.00", A, 1, "1.50").resolve(b, null);
        assertTrue(r.accepted);
        assertNull(r.msg);
        assertEquals(new BigDecimal("1.50"), r.sumaTotal);
        assertEquals("xx3", r.discountItems.get(0).vazbaXx);
        assertEquals(2, r.filteredItems.get(0).quantity);

        // A return of one unit leaves too few for the discount; a second resolve is refused.
        CoopBonusSolverXY s = solver(A, 3, "1.00", A, -1, "1.00");
        // Net A is 3 − 1 = 2, enough for the condition but not for the free unit.
        CoopBonusXY refused = s.resolve(b, null);
        assertFalse(refused.accepted);
        assertTrue(refused.msg.startsWith("Chýbajú položky pre zľavu: 1 ks položiek z\n858A - name 858A"), refused.msg);
        // The same solver throws on a second resolve, so each solver serves one resolve.
        assertThrows(Exception.class, () -> s.resolve(b, null));

        CoopBonusXY noFilter = solver(A, 1, "1.00").resolve(b, null);
        assertTrue(noFilter.msg.startsWith("Chýbajú položky pre akceptovanie bonusu: 1 ks"), noFilter.msg);
        // A line with only a negative quantity gives the no-positive-item message.
        assertTrue(solver(A, -1, "1.00").resolve(b, null).msg.contains("žiadnu kladnú"));
    }

    @Test
    void earlierBonusesUseUpUnits() throws Exception {
        CoopBonus b = bonus(CoopBonus.TYP_XY_ZADARMO, null, 1, 1, 2, 2, A, A);
        // Each accepted 2+1 consumes three of the six units. One earlier result leaves three
        // units, and two leave none.
        CoopBonusXY first = solver(A, 6, "1.00").resolve(b, null);
        assertTrue(first.accepted);
        assertTrue(solver(A, 6, "1.00").resolve(b, List.of(first)).accepted);
        assertFalse(solver(A, 6, "1.00").resolve(b, List.of(first, first)).accepted);
        // An earlier bonus whose line no longer holds its units breaks the voucher.
        assertThrows(Exception.class, () -> solver(A, 2, "1.00").resolve(b, List.of(first)));
    }

    @Test
    void discountKindsAndTheHintAboutMoreItems() throws Exception {
        // Fixed price 1.99: an item dearer than that gets price minus 1.99; a cheaper one none.
        CoopBonusXY price = solver(A, 1, "2.50", B, 1, "1.50").resolve(bonus(CoopBonus.TYP_XY_PEVNA_SUMA, "1.99", 1, 3, 0, 0, null, A + "|" + B), null);
        assertTrue(price.accepted);
        // Only A is discounted, by 2.50 − 1.99 = 0.51. Two of the three allowed units remain,
        // hence the hint of 2 ks.
        assertEquals(new BigDecimal("0.51"), price.sumaTotal);
        assertTrue(price.msg.startsWith("Možné zľavniť ďalšie chýbajúce položky: 2 ks"), price.msg);

        // Use 2..2 at 10% of 3.99 gives 2 × 0.399 = 0.798, shown as 0.80. The use limit is
        // reached, so no hint follows.
        CoopBonusXY percent = solver(A, 3, "3.99").resolve(bonus(CoopBonus.TYP_XY_PERCENT, "10", 2, 2, 0, 0, null, A), null);
        assertEquals(new BigDecimal("0.80"), percent.sumaTotal);
        assertNull(percent.msg);

        // A fixed discount that would leave no price is refused per item.
        CoopBonusXY fixed = solver(A, 1, "0.50").resolve(bonus(CoopBonus.TYP_XY_PEVNA_ZLAVA, "0.50", 1, 1, 0, 0, null, A), null);
        // Here 0.50 − 0.50 would leave a price of zero.
        assertFalse(fixed.accepted);
    }
}
