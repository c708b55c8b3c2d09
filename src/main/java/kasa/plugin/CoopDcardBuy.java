/*
 * Plain mutable holder with no logic; callers fill dkartaKod, ean and hodnota directly.
 */
package kasa.plugin;

import java.math.BigDecimal;

/**
 * A gift card not yet activated, ready to be sold: the EAN of its goods item and its value.
 */
public class CoopDcardBuy
{
    public String dkartaKod;
    public String ean;
    public BigDecimal hodnota;
}
