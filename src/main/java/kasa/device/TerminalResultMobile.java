/*
 * Holds the outcome of mobileReserve or mobileSolo; clear() sets success to false and nulls the
 * terminal id, auth code, phone number and amount.
 */
package kasa.device;

import java.math.BigDecimal;

public class TerminalResultMobile {

    public boolean success;
    public String terminalId;
    public String authCode;
    public String phoneNumber;
    public BigDecimal amount;

    public void clear() {
        success = false;
        terminalId = null;
        authCode = null;
        phoneNumber = null;
        amount = null;
    }
}
