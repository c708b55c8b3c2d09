/*
 * A plain record of one payment-terminal receipt as read from or written to the database; a null
 * error field means the operation succeeded.
 */
package kasa.device;

import java.util.Date;

/**
 * Potvrdenka (doklad) platobneho terminalu ulozena v databaze.
 */
public class TerminalDocument {

    public Date datetime;
    public String operation;

    /**
     * Login pokladnika, ktory operaciu vykonal.
     */
    public String cashier;

    /**
     * Text potvrdenky tak, ako ho vytlacil terminal.
     */
    public String body;

    /**
     * Chyba operacie, null ak operacia prebehla uspesne.
     */
    public String error;

    /**
     * Autorizacny kod operacie alebo null.
     */
    public String ac;
    public boolean exported;
}
