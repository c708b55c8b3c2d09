/*
 * Describes one discount line for a receipt line. The constructor fixes all fields and computes
 * sumaZlava once from unitDiscount and quantity.
 */
package kasa.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A discount an X-for-Y bonus gives to quantity units of the receipt line vazbaXx.
 */
public class CoopBonusXYDiscount
{
    public final String vazbaXx;
    public final String productCode;
    public final String bonusName;
    public final String gameCode;
    public final int quantity;
    public final BigDecimal unitDiscount;
    public final BigDecimal vat;
    /**
     * unitDiscount times quantity, rounded to cents.
     */
    public final BigDecimal sumaZlava;

    public CoopBonusXYDiscount(String vazbaXx, String productCode, String bonusName, String gameCode, int quantity, BigDecimal unitDiscount, BigDecimal vat)
    {
        this.vazbaXx = vazbaXx;
        this.productCode = productCode;
        this.bonusName = bonusName;
        this.gameCode = gameCode;
        this.quantity = quantity;
        this.unitDiscount = unitDiscount;
        this.vat = vat;
        // Rounding happens after multiplying, not per unit: unitDiscount 0.333 times 3 is 0.999,
        // which HALF_UP rounds to 1.00, whereas rounding each unit first would give 0.99. A null
        // unitDiscount throws here.
        this.sumaZlava = unitDiscount.multiply(BigDecimal.valueOf(quantity)).setScale(2, RoundingMode.HALF_UP);
    }
}
