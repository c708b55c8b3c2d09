/*
 * Routes codes from scanners and card readers to the most recently registered listener, so the
 * newest window wins. Registration and lookup share the class lock, and delivery always runs on
 * the Swing thread.
 */
package kasa.device;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import kasa.library.Nat;
import kasa.swing.TngSwing;

/**
 * Rozdeluje kody z citaciek (skener, citacka kariet) otvorenemu oknu. Kod dostane vzdy posledny
 * pridany prijemca.
 */
public final class Readers {

    private static final List<ReadersListener> listeners = new ArrayList<>();

    private Readers() {
    }

    public static synchronized void addListener(ReadersListener listener) {
        // Removing first keeps each listener in the list at most once and moves a re-added
        // listener to the top.
        listeners.remove(listener);
        listeners.add(listener);
    }

    public static synchronized void removeListener(ReadersListener listener) {
        listeners.remove(listener);
    }

    private static synchronized ReadersListener getActiveListener() {
        return listeners.isEmpty() ? null : listeners.get(listeners.size() - 1);
    }

    /**
     * Odovzda kod prijemcovi vo vlakne Swingu (z ineho vlakna cez invokeLater). Ak ziadne okno kody
     * neprijima, oznami nepouzity kod.
     */
    public static void codeReaded(String code, boolean isBarcode) {
        if (!SwingUtilities.isEventDispatchThread()) {
            // Re-enters this method on the Swing thread, so listeners and the warning are only
            // ever called there.
            SwingUtilities.invokeLater(() -> codeReaded(code, isBarcode));
            return;
        }
        // The lock is released before the listener runs, so the listener can add or remove
        // listeners while it handles a code.
        ReadersListener listener = getActiveListener();
        if (listener == null) {
            showMsgUnusedCode(code);
        } else {
            listener.codeReaded(code, isBarcode);
        }
    }

    public static void showMsgUnusedCode(String code) {
        TngSwing.msgWarning(Nat.x("Načítaný kód %1 sa na tomto mieste nepoužíva", code));
    }
}
