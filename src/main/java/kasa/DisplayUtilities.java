/*
 * Drives the two-line customer display. monitorVoucher remembers a voucher, displayItem shows one
 * item above that voucher's running total, and idle forgets the voucher and shows the welcome
 * text. The remembered voucher is static state shared by all calls, so the second line carries a
 * total only between monitorVoucher and idle. Every path ends in show, which fits both lines to
 * the display width and returns quietly when no display is configured.
 */
package kasa;

import kasa.device.CustomerDisplay;
import kasa.library.Nat;
import kasa.library.TngUtilities;

/**
 * Zakaznicky displej KasaShare.display: ukazuje sumu sledovaneho dokladu, posledne zadanu polozku
 * a v necinnosti uvitaci text. Bez displeja nerobi nic.
 */
public final class DisplayUtilities {

    /**
     * Voucher whose total fills the second line; null leaves both parts of the total empty.
     */
    private static Voucher monitored;

    private DisplayUtilities() {
    }

    /**
     * Sleduje doklad voucher a ukaze pocet jeho poloziek a sumu.
     */
    public static void monitorVoucher(Voucher voucher) {
        monitored = voucher;
        show(Nat.x("Položiek: %1", voucher.count()), "", totalLeft(), totalRight());
    }

    /**
     * Ukaze polozku vi s jej sumou (storno so zapornou) a sumu sledovaneho dokladu.
     */
    public static void displayItem(VoucherItem vi, boolean storno) {
        String suma = TngUtilities.price(storno ? vi.suma.negate() : vi.suma);
        show(vi.tovar.nazov, suma, totalLeft(), totalRight());
    }

    /**
     * Pokladna je volna: ukaze uvitaci text a prestane sledovat doklad.
     */
    public static void idle() {
        monitored = null;
        show(Nat.x("Vitajte"), "", Nat.x("Pokladňa je voľná"), "");
    }

    private static String totalLeft() {
        return monitored == null ? "" : Nat.x("SPOLU");
    }

    private static String totalRight() {
        return monitored == null ? "" : TngUtilities.price(monitored.calcSuma());
    }

    /**
     * Ukaze dva riadky; kazdy ma text vlavo (skrateny) a text vpravo v sirke displeja.
     */
    private static void show(String left1, String right1, String left2, String right2) {
        CustomerDisplay d = KasaShare.display;
        if (d == null) {
            return;
        }
        int w = d.getColumns();
        d.show(leftRight(left1, right1, w), leftRight(left2, right2, w));
    }

    private static String leftRight(String left, String right, int width) {
        // The left text is cut so at least one space stays before the right text. E.g. width 20
        // and a right text of 5 characters allow 14 on the left, then one space pads to exactly
        // 20. If the right text alone fills the width, the left text is dropped.
        String l = TngUtilities.strTruncate(left == null ? "" : left, Math.max(0, width - right.length() - 1));
        StringBuilder sb = new StringBuilder(l);
        while (sb.length() + right.length() < width) {
            sb.append(' ');
        }
        return sb.append(right).toString();
    }
}
