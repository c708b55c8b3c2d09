/*
 * Holds one Coop Bonus code from the server in public fields. The is* methods classify bonusType,
 * and validate decides whether the code may be used now. getInfo builds the text shown to the
 * cashier, and createAndSaveDokladVydajDarceka turns a gift into a saved internal document. The
 * fixed type names are also looked up by isTypNameZlava and isTypNameZlavapercent.
 */
package kasa.plugin;

import java.math.BigDecimal;
import java.util.Date;

import kasa.BarcodeItem;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Voucher;
import kasa.VoucherItem;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngSwing;

/**
 * A bonus code of the Coop Bonus server (CheckCode): a gift, a coupon paying a fixed sum, a fixed
 * or percentage discount, or an X-for-Y bonus that discounts chosen goods when other goods are
 * bought (CoopBonusSolverXY).
 */
public class CoopBonus
{
    /**
     * Bonus types (bonusType) as the server sends them.
     */
    public static final int TYP_DARCEK = 1;
    public static final int TYP_KUPON = 2;
    public static final int TYP_ZLAVA = 3;
    public static final int TYP_ZLAVAPERCENT = 4;
    /**
     * The X-for-Y types take the values 11 to 14, a range that isXY relies on; a type outside it
     * is not treated as X-for-Y.
     */
    public static final int TYP_XY_PEVNA_ZLAVA = 11;
    public static final int TYP_XY_PEVNA_SUMA = 12;
    public static final int TYP_XY_PERCENT = 13;
    public static final int TYP_XY_ZADARMO = 14;

    /**
     * Bonus states (bonusStatus) as the server sends them.
     */
    public static final int STAV_PLATNY = 0;
    /**
     * validate rejects any other status value as unknown.
     */
    public static final int STAV_POUZITY = 1;
    public static final int STAV_ZRUSENY = 2;

    /**
     * Type names. A bonus payment keeps its type name as the card brand, and isTypName* read it
     * back from stored payments, so these names are data and are not translated.
     */
    private static final String NAME_DARCEK = "Darček";
    private static final String NAME_KUPON = "Kupón";
    private static final String NAME_ZLAVA = "Zľava";
    private static final String NAME_ZLAVAPERCENT = "Zľava %";
    private static final String NAME_XY_PEVNA_ZLAVA = "X za Y zľava";
    private static final String NAME_XY_PEVNA_SUMA = "X za Y cena";
    private static final String NAME_XY_PERCENT = "X za Y percento";
    private static final String NAME_XY_ZADARMO = "X za Y zadarmo";

    /**
     * Shown in the gift document's note together with gameCode.
     */
    public String bonusCode;
    public String gameCode;
    public int bonusType;
    public int bonusStatus;
    public Date validFrom;
    /**
     * Together with validFrom, this bounds the days on which validate accepts the bonus; null
     * means no bound on that side.
     */
    public Date validTo;
    /**
     * The sum in EUR (coupon, fixed discount, X-for-Y fixed discount or price per unit) or the
     * percentage (percentage discounts).
     */
    public BigDecimal amount;
    public String bonusName;
    /**
     * The gift's goods, by its EAN.
     */
    public String goodsCode;
    /**
     * X-for-Y: useFrom to useTo units of polozkaZlava get the discount when filterFrom (up to
     * filterTo) units of polozkaFilter are bought. Codes are separated by '|'; no filter means no
     * condition.
     */
    public int useFrom;
    public int useTo;
    public int filterFrom;
    public int filterTo;
    public String polozkaFilter;
    public String polozkaZlava;

    public static boolean isXY(int bonusType)
    {
        // True for 11 through 14, so 12 (fixed price) counts and 4 (percentage discount) does not.
        return bonusType >= TYP_XY_PEVNA_ZLAVA && bonusType <= TYP_XY_ZADARMO;
    }

    public static boolean isTypNameZlava(String typName)
    {
        return NAME_ZLAVA.equals(typName);
    }

    public static boolean isTypNameZlavapercent(String typName)
    {
        return NAME_ZLAVAPERCENT.equals(typName);
    }

    public boolean isDarcek()
    {
        return bonusType == TYP_DARCEK;
    }

    public boolean isKupon()
    {
        return bonusType == TYP_KUPON;
    }

    public boolean isZlava()
    {
        return bonusType == TYP_ZLAVA;
    }

    public boolean isZlavapercent()
    {
        return bonusType == TYP_ZLAVAPERCENT;
    }

    public boolean isXY()
    {
        return isXY(bonusType);
    }

    public boolean isXYPevnaZlava()
    {
        return bonusType == TYP_XY_PEVNA_ZLAVA;
    }

    public boolean isXYPevnaSuma()
    {
        return bonusType == TYP_XY_PEVNA_SUMA;
    }

    public boolean isXYPercent()
    {
        return bonusType == TYP_XY_PERCENT;
    }

    public boolean isXYZadarmo()
    {
        return bonusType == TYP_XY_ZADARMO;
    }

    /**
     * An unknown type gives null.
     */
    private String getTypeNameOrNull()
    {
        // validate also uses this as its test for a known type.
        switch (bonusType)
        {
            case TYP_DARCEK: return NAME_DARCEK;
            case TYP_KUPON: return NAME_KUPON;
            case TYP_ZLAVA: return NAME_ZLAVA;
            case TYP_ZLAVAPERCENT: return NAME_ZLAVAPERCENT;
            case TYP_XY_PEVNA_ZLAVA: return NAME_XY_PEVNA_ZLAVA;
            case TYP_XY_PEVNA_SUMA: return NAME_XY_PEVNA_SUMA;
            case TYP_XY_PERCENT: return NAME_XY_PERCENT;
            case TYP_XY_ZADARMO: return NAME_XY_ZADARMO;
            default: return null;
        }
    }

    public String getTypeName()
    {
        String name = getTypeNameOrNull();
        // An unknown type, such as 7, gives a text naming that number instead of null.
        return name != null ? name : Nat.x("Neznámy typ %1", bonusType);
    }

    /**
     * The reason the bonus cannot be used now (without a final period), or null. The validity
     * dates count by day: the bonus holds on its first and last day.
     */
    public String validate()
    {
        // The checks run in this order and the first failure decides the message; a used bonus
        // whose date has also passed reports the use, not the date.
        if (getTypeNameOrNull() == null)
        {
            return Nat.x("Bonus má neznámy typ %1", bonusType);
        }
        if (bonusStatus == STAV_POUZITY)
        {
            return Nat.x("Bonus už bol použitý");
        }
        if (bonusStatus == STAV_ZRUSENY)
        {
            return Nat.x("Bonus bol zrušený");
        }
        if (bonusStatus != STAV_PLATNY)
        {
            return Nat.x("Bonus má neznámy stav %1", bonusStatus);
        }
        Date now = new Date();
        // Only dates that are present are checked; a bonus with neither date is valid at any time.
        if (validFrom != null && TngUtilities.dateCompare(now, validFrom) < 0)
        {
            return Nat.x("Bonus platí až od %1", TngUtilities.dateToStr(validFrom));
        }
        if (validTo != null && TngUtilities.dateCompare(now, validTo) > 0)
        {
            return Nat.x("Platnosť bonusu skončila %1", TngUtilities.dateToStr(validTo));
        }
        // Every type but a gift and a free X-for-Y needs its sum or percentage.
        if (amount == null && !isDarcek() && !isXYZadarmo())
        {
            return Nat.x("Bonus nemá zadanú hodnotu");
        }
        return null;
    }

    /**
     * The bonus described for the cashier; a valid bonus also tells how it is used.
     */
    public String getInfo(boolean valid)
    {
        StringBuilder h = new StringBuilder();
        // Type and game always appear; the value line depends on the type and shows a sum in EUR,
        // a percentage or a price per unit.
        h.append(Nat.x("Coop bonus: %1", getTypeName()));
        h.append('\n').append(Nat.x("Hra: %1", gameCode));
        if (bonusName != null)
        {
            h.append('\n').append(bonusName);
        }
        // At most one value line is added; a gift shows its goods code instead, and a free X-for-Y
        // shows no value.
        if (isKupon() || isZlava() || isXYPevnaZlava())
        {
            h.append('\n').append(Nat.x("Hodnota: %1 EUR", TngUtilities.price(amount)));
        }
        else if (isZlavapercent() || isXYPercent())
        {
            h.append('\n').append(Nat.x("Zľava: %1 %", TngUtilities.numberToStringShrinkDecimals(amount, 0)));
        }
        else if (isXYPevnaSuma())
        {
            h.append('\n').append(Nat.x("Cena za kus: %1 EUR", TngUtilities.price(amount)));
        }
        else if (isDarcek() && goodsCode != null)
        {
            h.append('\n').append(Nat.x("Darček: %1", goodsCode));
        }
        if (isXY())
        {
            h.append('\n').append(Nat.x("Zľavnené kusy: %1 až %2", useFrom, useTo));
        }
        // When one date is missing the line is still printed, with dateToStr given null for that
        // side.
        if (validFrom != null || validTo != null)
        {
            h.append('\n').append(Nat.x("Platnosť: %1 - %2", TngUtilities.dateToStr(validFrom), TngUtilities.dateToStr(validTo)));
        }
        // A gift is not used as a payment, so it gets no payment hint.
        if (valid && !isDarcek())
        {
            h.append("\n\n").append(Nat.x("Bonus sa uplatní ako platba pri úhrade nákupu"));
        }
        return h.toString();
    }

    /**
     * Saves an internal document (type 'I') issuing the gift's goods at no price, with the bonus
     * code in its note. A gift without goods gives a document with the note alone. Problems are
     * shown to the cashier, and then the result is false.
     */
    public boolean createAndSaveDokladVydajDarceka()
    {
        try
        {
            Voucher voucher = new Voucher();
            voucher.newVoucher();
            if (goodsCode != null)
            {
                // findBarcode tells the cashier when no goods carry the code.
                BarcodeItem bi = KasaUtilities.findBarcode(goodsCode, voucher);
                if (bi == null)
                {
                    return false;
                }
                // One unit of the gift's goods, priced through the voucher's own price group.
                voucher.add(VoucherItem.create(bi.getTovar(), BigDecimal.ONE, voucher.censkup));
            }
            // The type change recalculates all items, so it comes after the goods are added and
            // before calcSuma.
            voucher.changeTypDokladuAndRecalcAll('I');
            // Long codes are cut so that the note never goes over 100 characters.
            voucher.poznamka = TngUtilities.strTruncate(Nat.x("Výdaj darčeka Coop Bonus %1, hra %2", bonusCode, gameCode), 100);
            // The sum is taken from the items after recalculation, so it matches what they now
            // hold.
            voucher.suma = voucher.calcSuma();
            // The header setup and the save both use the local connection; saveAndCommit commits
            // the document.
            voucher.setNewHeaderBeforeSave(KasaShare.connectionLocal);
            voucher.saveAndCommit(KasaShare.connectionLocal);
            return true;
        }
        catch (Throwable e)
        {
            // Any failure, the save included, is wrapped in a message about the gift document,
            // keeping its cause, and shown to the cashier.
            TngSwing.exceptionShow(new Exception(Nat.nox("Doklad o výdaji darčeka sa nepodarilo uložiť"), e));
            return false;
        }
    }
}
