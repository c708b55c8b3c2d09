/*
 * Checked exception that only passes its message on to Exception and adds no fields.
 */
package kasa.swing;

/**Chyba, ktorej text je urceny priamo pouzivatelovi (zobrazi sa ako upozornenie).
 */
public class TngMsgException extends Exception {
	public TngMsgException(String message) {
		super(message);
	}
}
