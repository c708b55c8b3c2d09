/*
 * Declares the operations a cash register can ask of a payment terminal: boolean can* queries,
 * lifecycle calls (open, close, endSession, abortSession) and card, meal, mobile, abon and unikasa
 * transactions. Transaction methods return void. Each one writes its outcome into a result object
 * the caller passes in and takes a Consolable to report to, so the caller reads success and data
 * from that object after the call returns.
 */
package kasa.device;

import java.math.BigDecimal;

public interface Terminal {

    public boolean isOpened();

    /**
     * Only open and saveDocumentsAvas declare checked exceptions; every other operation reports
     * failure through its result object.
     */
    public void open() throws Exception ;

    public void close();

    public String getName();

    /**
     * Spolu povolnenie transakcie a printing Avasu
     */
    public boolean canLinkAC();

    /**
     * Samostatny tlac AVASu
     */
    public boolean canLinkAVAS();

    public boolean canCashback();

    public boolean canRefundSolo();

    public boolean canPayMeal();

    public boolean canUnikasa();

    /**
     * Mobil Euro Extra a EuroLimit spolu s platbou
     */
    public boolean canMobile();

    /**
     * Samostatna transakcia Mobile Pay Solo.
     */
    public boolean canMoibleSolo();

    /**
     * Vydavanie zakaznickych kariet - icard.
     */
    public boolean canAbon();

    public boolean canLastTransaction();

    public boolean canActualize();

    /**
     * Spytaj sa terminalu viac info pri jeho zapnuti.
     */
    public String getInfo();

    public void reportDX(TerminalResultCmd result, Consolable console);

    public void reportDZ(TerminalResultCmd result, Consolable console);

    public void testLinkAC(TerminalResultCmd result, Consolable console) ;
    
    public void testLinkAVAS(TerminalResultCmd result, Consolable console) ;

    public void lastTransaction(TerminalResultCmd result, Consolable console);

    public void actualize(TerminalResultCmd result, Consolable console);

    public void endSession();

    public void abortSession();

    public boolean needRealize();

    public void realize(TerminalResultCmd result, Consolable console);

    public void unrealize(Consolable console);

    public void saveDocumentsAvas() throws Exception;

    /**
     * The cashback is passed apart from the amount, and receiptId is the same kind of identifier
     * that cardRevert and cardRefund later take.
     */
    public void cardPay(BigDecimal amount, BigDecimal cashback, String receiptId, TerminalResultPay result, Consolable console);

    public void cardRefund(BigDecimal amount, String receiptId, TerminalResultPay result, Consolable console);

    public void cardRefundSolo(BigDecimal amount, TerminalResultPay result, Consolable console);

    public void mealPay(BigDecimal amount, String receiptId, TerminalResultPay result, Consolable console);

    public void cardRevert(String receiptId, BigDecimal amount, TerminalResultCmd result,Consolable console);

    public void mealRevert(String receiptId, BigDecimal amount, TerminalResultCmd result,Consolable console);

    /**
     * No amount is passed here; the amount, phone number and auth code come back in
     * TerminalResultMobile.
     */
    public void mobileReserve(String card, TerminalResultMobile result, Consolable console);

    /**
     * The authCode has the same name as the field filled in TerminalResultMobile by mobileReserve.
     */
    public void mobileRevert(String authCode, String transactionId, TerminalResultCmd result, Consolable console);

    public void mobileSolo(String card, BigDecimal amount, TerminalResultMobile result, Consolable console);

    public void abonReserve(String card, TerminalResultAbon result, Consolable console);

    public void abonRevert(String authCode, String transactionId, TerminalResultCmd result, Consolable console);

    /**
     * Unlike the other transactions, the amount arrives as a String rather than a BigDecimal.
     */
    public void unikasaReserve(String amount, TerminalResultUnikasa result, Consolable console);

}
