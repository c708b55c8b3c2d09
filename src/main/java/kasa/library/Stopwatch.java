/*
 * Measures whole minutes with System.nanoTime, so changes to the wall clock do not affect it. All
 * methods share one lock, so start and a check cannot overlap.
 */
package kasa.library;

/**
 * Stopky na meranie minut od spustenia. Nespustene stopky znamenaju nekonecne davno: getMinutes()
 * je vacsie ako kazdy limit a overMinutesAndStart vrati true.
 */
public class Stopwatch {

    private static final long NANOS_PER_MINUTE = 60_000_000_000L;

    private boolean started;
    private long startNanos;

    public synchronized void start() {
        startNanos = System.nanoTime();
        started = true;
    }

    public synchronized void unstart() {
        started = false;
    }

    /**
     * Cele minuty od spustenia; nespustene stopky Long.MAX_VALUE.
     */
    public synchronized long getMinutes() {
        if (!started) {
            return Long.MAX_VALUE;
        }
        // Integer division truncates: 119 seconds give 1 minute.
        return (System.nanoTime() - startNanos) / NANOS_PER_MINUTE;
    }

    /**
     * Ak od spustenia ubehlo viac ako minutes minut (alebo stopky nebezia), spusti ich znova a
     * vrati true; inak vrati false a stopky nechava bezat.
     */
    public synchronized boolean overMinutesAndStart(int minutes) {
        // The check is in nanoseconds, so exactly minutes elapsed returns false and one nanosecond
        // more restarts the watch; minutes is widened to long before it is multiplied.
        if (started && System.nanoTime() - startNanos <= minutes * NANOS_PER_MINUTE) {
            return false;
        }
        start();
        return true;
    }
}
