/*
 * Holds a loyalty card's data in mutable public fields. createFake builds a card with only its
 * number, type and zero balances, and setSaveMode maps the server's eDoklad code onto the two
 * receipt flags vystupCoop and vystupTlac.
 */
package kasa.plugin;

import java.math.BigDecimal;

import kasa.KasaUtilities;
import kasa.library.Nat;

/**
 * A Coop loyalty card (member or customer card) as the Coop Bonus server describes it. A fake card
 * carries only its number, for a sale that goes on while the server cannot be asked.
 */
public class CoopCard
{
    public String kartaKod;
    public String meno;
    public String typ;
    public String region;
    public BigDecimal obrat;
    public BigDecimal zostatokZlava;
    public BigDecimal zostatokPodiel;
    /**
     * The holder takes the receipt as an electronic document in the Coop Bonus account.
     */
    public boolean vystupCoop;
    /**
     * The holder takes a printed receipt.
     */
    public boolean vystupTlac = true;
    /**
     * How the region mails the holder, as the server sends it (0, 2 or 4).
     */
    public int regionMailTyp;

    public static CoopCard createFake(String kartaKod, boolean clenska)
    {
        CoopCard card = new CoopCard();
        card.kartaKod = kartaKod;
        // typ gets one of two texts through Nat.x, chosen by clenska. meno, region and the output
        // flags keep their defaults, so vystupTlac stays true.
        card.typ = clenska ? Nat.x("Členská") : Nat.x("Zákaznícka");
        // Unknown balances are zero, so nothing can be paid from a card that was not checked.
        card.obrat = KasaUtilities.SUMA_ZERO;
        card.zostatokZlava = KasaUtilities.SUMA_ZERO;
        card.zostatokPodiel = KasaUtilities.SUMA_ZERO;
        return card;
    }

    /**
     * eDoklad as the server sends it: 0 printed receipt only, 1 electronic and printed, 2
     * electronic only.
     */
    public void setSaveMode(int eDoklad, int regionMailTyp)
    {
        // Worked through: eDoklad 0 gives vystupCoop false and vystupTlac true, 1 gives both true,
        // and 2 gives vystupCoop true and vystupTlac false. Any other value behaves like 0.
        this.vystupCoop = eDoklad == 1 || eDoklad == 2;
        this.vystupTlac = eDoklad != 2;
        this.regionMailTyp = regionMailTyp;
    }
}
