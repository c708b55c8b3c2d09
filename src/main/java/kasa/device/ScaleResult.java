/*
 * Recognises weight units in a unit-of-measure text.
 */
package kasa.device;

import java.util.Locale;

/**
 * Vaha a jej jednotky.
 */
public class ScaleResult {

    private static final String[] WEIGHT_UNITS = {"kg", "dkg", "g"};

    /**
     * Vrati vahovu jednotku zodpovedajucu mernej jednotke mj (bez ohladu na velkost pismen a
     * medzery), alebo null ak mj nie je vahova jednotka.
     */
    public static String getWeightUnit(String mj) {
        if (mj == null) {
            return null;
        }
        // Example: " DKG " is trimmed and lower-cased to "dkg", which matches; "ks" matches
        // nothing and gives null.
        String h = mj.trim().toLowerCase(Locale.ROOT);
        for (String unit : WEIGHT_UNITS) {
            if (unit.equals(h)) {
                return unit;
            }
        }
        return null;
    }
}
