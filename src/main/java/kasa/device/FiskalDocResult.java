/*
 * Carries what the fiscal module reports for one document; Fiskal.findDocument or cashInOut fill
 * it for the caller to store.
 */
package kasa.device;

import java.util.Date;

/**
 * Vysledok fiskalizacie dokladu. Polia dandoklad, dfisk, bkp, fik a kasa_2 su udaje, ktore
 * Voucher.saveFiscalDataAndCommit zapise do hlavicky dokladu.
 */
public class FiskalDocResult {

    /**
     * true ak je doklad fiskalizovany (vo fiskalnom module alebo uz skor).
     */
    public boolean fiskalized;

    /**
     * true ak doklad uz mohol byt vo fiskalnom module zaevidovany (dodatocne spracovanie); modul
     * ho potom nevydava druhy raz, ale vrati jeho ulozene udaje.
     */
    public boolean canExists;

    /**
     * Cislo dokladu vo fiskalnom module.
     */
    public int dandoklad;

    /**
     * Cas fiskalizacie.
     */
    public Date dfisk;

    /**
     * bkp and fik are strings taken from the module's answer; nothing here sets them, so they are
     * null on a new object.
     */
    public String bkp;
    public String fik;

    /**
     * Kod pokladnice fiskalneho modulu.
     */
    public String kasa_2;
}
