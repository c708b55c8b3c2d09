/*
 * Cashier settings with built-in defaults; load overwrites each setting from its parameter and
 * keeps the current value when the parameter is missing or empty.
 */
package kasa;

import java.math.BigDecimal;

import kasa.library.TngConnection;
import kasa.library.TngPrmSql;

/**
 * Nastavenia pokladnice z parametrov TN_PRM.
 */
public class KasaConfig {

    public String censkup = "1";
    public int zlavnenaCenaDesatiny = 2;
    public String tovskupMobile = "MOBIL";
    public BigDecimal minDoplatokTalosZlava = BigDecimal.ZERO;
    public int kontrolaDni = 7;

    public int getKontrolaDni() {
        return kontrolaDni;
    }

    public void load(TngConnection connection) throws Exception {
        censkup = load(connection, "KASA.CENSKUP", censkup);
        // Numbers are parsed from text, so a non-numeric parameter makes load throw while the
        // fields read before it have already changed.
        zlavnenaCenaDesatiny = Integer.parseInt(load(connection, "KASA.ZLAVNENA_CENA_DESATINY", String.valueOf(zlavnenaCenaDesatiny)));
        tovskupMobile = load(connection, "KASA.TOVSKUP_MOBILE", tovskupMobile);
        minDoplatokTalosZlava = new BigDecimal(load(connection, "KASA.MIN_DOPLATOK_TALOS_ZLAVA", minDoplatokTalosZlava.toPlainString()));
        kontrolaDni = Integer.parseInt(load(connection, "KASA.KONTROLA_DNI", String.valueOf(kontrolaDni)));
    }

    private static String load(TngConnection connection, String key, String defaultValue) throws Exception {
        String value = TngPrmSql.load(connection, key);
        // Empty counts as missing, so a parameter can never set a field to an empty string.
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}
