/*
 * Static holders for the objects the whole program shares. Kasa.start sets the connection, devices
 * and cashier; config starts with defaults and is loaded there.
 */
package kasa;

import kasa.device.CustomerDisplay;
import kasa.device.Fiskal;
import kasa.device.Terminal;
import kasa.library.TngConnection;

/**
 * Spolocne objekty pokladnice, nastavuje ich start programu.
 */
public class KasaShare {

    public static TngConnection connectionLocal;
    public static KasaConfig config = new KasaConfig();
    public static Fiskal fiskal;
    public static Terminal terminal;
    public static CustomerDisplay display;
    public static Pokladnik pokladnik;

}
