/*
 * Plain mutable data holder with no logic; every field is public and starts null or false until a
 * caller fills it.
 */
package kasa.plugin;

import java.math.BigDecimal;

/**
 * A reservation of a card payment on the server. ac is its secret, kept as the payment's auth
 * code and reused while card, amount and podiel stay; zostatok is the card's balance the server
 * returned.
 */
public class CoopResultReservation
{
    public String cardCode;
    public BigDecimal amount;
    public boolean podiel;
    public String ac;
    public BigDecimal zostatok;
}
