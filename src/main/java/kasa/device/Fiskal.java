package kasa.device;

import java.math.BigDecimal;

/**
 * Fiskalny modul pokladnice.
 */
public interface Fiskal {

    /**
     * true ak fiskalny modul pri zapornej (stornovanej) polozke potrebuje odkaz na povodny doklad.
     */
    public boolean needItemStornoOrigdok();

    /**
     * Najde uz vydany doklad k dokladu pokladnice xx. Ak existuje, vyplni jeho udaje do result a
     * vrati true, inak vrati false a result nemeni.
     */
    public boolean findDocument(String xx, FiskalDocResult result) throws Exception;

    /**
     * Vyda a vytlaci doklad o vklade (suma kladna) alebo vybere (suma zaporna) hotovosti k dokladu
     * pokladnice xx, s textom info. Udaje vydaneho dokladu vyplni do result.
     */
    public void cashInOut(String xx, BigDecimal suma, String info, FiskalDocResult result) throws Exception;

    /**
     * Vytlaci nefiskalny text a za nim feedLines prazdnych riadkov.
     */
    public void printText(String text, int feedLines) throws Exception;
}
