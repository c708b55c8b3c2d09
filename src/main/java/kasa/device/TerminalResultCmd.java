/*
 * Outcome of a terminal command, a success flag and an error text, which clear resets before
 * reuse.
 */
package kasa.device;

public class TerminalResultCmd {

    public boolean success;
    public String error;

    /**
     * After clear, success is false and error is null.
     */
    public void clear() {
        success = false;
        error = null;
    }
}
