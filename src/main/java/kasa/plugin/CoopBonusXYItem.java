/*
 * Carries one receipt line's code, product, price and VAT. Only quantity is mutable, so a solver
 * can consume units of the same object while the other fields stay fixed.
 */
package kasa.plugin;

import java.math.BigDecimal;

/**
 * One receipt line as the X-for-Y solver sees it. The solver lowers quantity as it uses the line.
 */
public class CoopBonusXYItem
{
    public final String xx;
    public final String productCode;
    public int quantity;
    public final BigDecimal price;
    public final BigDecimal vat;

    public CoopBonusXYItem(String xx, String productCode, int quantity, BigDecimal price, BigDecimal vat)
    {
        this.xx = xx;
        this.productCode = productCode;
        this.quantity = quantity;
        this.price = price;
        this.vat = vat;
    }
}
