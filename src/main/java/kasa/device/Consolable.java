/*
 * Receives lines of text that a device writes during an operation.
 */
package kasa.device;

/**
 * Konzola, do ktorej zariadenie pise priebeh operacie pre pokladnika.
 */
public interface Consolable {

    public void println(String text);
}
