/*
 * Wraps the configured fiscal module for cash deposit or withdrawal receipts and for non-fiscal
 * text printing. getFiskal throws when KasaShare.fiskal is unset, so all operations fail through
 * one path. fiskalizeCashInOut rethrows with the voucher named, while the two print methods only
 * show the error.
 */
package kasa;

import kasa.device.Fiskal;
import kasa.device.FiskalDocResult;
import kasa.library.Nat;
import kasa.swing.TngSwing;

/**
 * Operacie pokladnice nad fiskalnym modulom KasaShare.fiskal.
 */
public final class FiskalUtilities {

    private FiskalUtilities() {
    }

    private static Fiskal getFiskal() throws Exception {
        if (KasaShare.fiskal == null) {
            throw new Exception(Nat.x("Fiškálny modul nie je nastavený"));
        }
        return KasaShare.fiskal;
    }

    /**
     * Vyda doklad o vklade (pri zapornej sume o vybere) hotovosti za ulozeny doklad voucher s textom
     * info a jeho udaje da do result. Ak result.canExists a fiskalny modul uz doklad k voucher.xx
     * vydal, pouzije ulozene udaje a druhy doklad nevyda. Chybu vyhodi; result.fiskalized potom
     * zostane false.
     */
    public static void fiskalizeCashInOut(Voucher voucher, String info, FiskalDocResult result) throws Exception {
        // An already fiscalized result returns at once, so repeating the call never issues a
        // second receipt.
        if (result.fiskalized) {
            return;
        }
        try {
            Fiskal f = getFiskal();
            // With canExists the module is first asked for a document under voucher.xx, which
            // fills result; only when none is found is a new one issued, using the rounded total.
            if (!result.canExists || !f.findDocument(voucher.xx, result)) {
                f.cashInOut(voucher.xx, voucher.getSumaWithZaokr(), info, result);
            }
            // Set only after success; any failure skips it, so the flag stays false and the call
            // can be repeated.
            result.fiskalized = true;
        } catch (Throwable e) {
            throw new Exception(Nat.x("Doklad %1 nebol fiškalizovaný", voucher.cdok), e);
        }
    }

    /**
     * Vytlaci nefiskalny text a za nim feedLines prazdnych riadkov. Vrati false (po zobrazeni chyby),
     * ak sa tlac nepodarila.
     */
    public static boolean fiskalPrintText(String text, int feedLines) {
        try {
            getFiskal().printText(text, feedLines);
            return true;
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
            return false;
        }
    }

    /**
     * Ako fiskalPrintText, ale chybu zobrazi pod textom errorMessage.
     */
    public static void printText(String text, int feedLines, String errorMessage) {
        try {
            getFiskal().printText(text, feedLines);
        } catch (Throwable e) {
            TngSwing.exceptionShow(new Exception(errorMessage, e));
        }
    }
}
