/*
 * Outcome of a terminal payment: a success flag, an authorisation code and an amount, which clear
 * resets before reuse.
 */
package kasa.device;

import java.math.BigDecimal;

public class TerminalResultPay {

    public boolean success;
    public String authCode;
    public BigDecimal amount;

    /**
     * After clear, success is false and every other field is null.
     */
    public void clear() {
        success = false;
        authCode = null;
        amount = null;
    }
}
