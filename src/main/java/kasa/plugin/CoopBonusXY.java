/*
 * Holds the fixed outcome of applying one X-for-Y bonus. The constructor stores the given lists
 * and adds the sumaZlava of every discount into sumaTotal, so the total always matches
 * discountItems.
 */
package kasa.plugin;

import java.math.BigDecimal;
import java.util.List;

import kasa.KasaUtilities;

/**
 * The result of CoopBonusSolverXY for one bonus: whether it is accepted, a message (the reason of
 * a refusal, or a hint for an accepted bonus), the lines used as its condition (filteredItems) and
 * the discounts it gives. A payment keeps it so that later bonuses do not use the same units.
 */
public class CoopBonusXY
{
    public final CoopBonus bonus;
    public final boolean accepted;
    public final String msg;
    public final List<CoopBonusXYItem> filteredItems;
    public final List<CoopBonusXYDiscount> discountItems;
    /**
     * The sum of all discounts, zero for a refused bonus.
     */
    public final BigDecimal sumaTotal;

    public CoopBonusXY(CoopBonus bonus, boolean accepted, String msg, List<CoopBonusXYItem> filteredItems, List<CoopBonusXYDiscount> discountItems)
    {
        this.bonus = bonus;
        this.accepted = accepted;
        this.msg = msg;
        this.filteredItems = filteredItems;
        // A null discount list becomes an empty immutable list. A refused bonus can therefore pass
        // null, and the loop below then leaves sumaTotal at SUMA_ZERO.
        this.discountItems = discountItems == null ? List.of() : discountItems;
        BigDecimal suma = KasaUtilities.SUMA_ZERO;
        for (CoopBonusXYDiscount d : this.discountItems)
        {
            // Each sumaZlava is already rounded to cents, so the total is a plain sum of cent
            // amounts, e.g. 0.33 + 0.34 gives 0.67.
            suma = suma.add(d.sumaZlava);
        }
        this.sumaTotal = suma;
    }
}
