/*
 * A PlainDocument that filters every insert. It strips non-digits when the filter is DIGITS, trims
 * the text to the room left, and inserts only what remains. Removal is not overridden, so deleting
 * text is never limited.
 */
package kasa.swing.component;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**Document pre textove komponenty: prepusti len povolene znaky a najviac maxLength znakov.
 */
public class TngTextFieldFilter extends PlainDocument {
	/** lubovolne znaky */
	public static final int ANY = 0;
	/** len cislice */
	public static final int DIGITS = 1;

	private final int filter;
	private final int maxLength;

	/**@param filter ANY alebo DIGITS
	 * @param maxLength najvacsia dlzka textu; 0 alebo zaporna = bez obmedzenia
	 */
	public TngTextFieldFilter(int filter, int maxLength) {
		this.filter = filter;
		this.maxLength = maxLength;
	}

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if(str == null)
			return;
		if(filter == DIGITS)
			str = str.replaceAll("[^0-9]", "");
		// Inserted text is cut to the room left, e.g. a paste into a full field adds nothing.
		if(maxLength > 0 && getLength() + str.length() > maxLength)
			str = str.substring(0, Math.max(0, maxLength - getLength()));
		if(!str.isEmpty())
			super.insertString(offs, str, a);
	}
}
