/*
 * Shows a BigDecimal right-aligned. The only setter pads the scale up to minDecimals and formats
 * the value through TngUtilities.numberToString.
 */
package kasa.swing.component;

import java.math.BigDecimal;

import javax.swing.SwingConstants;

import kasa.library.TngUtilities;

/**TngTextField pre cislo BigDecimal, zarovnane vpravo, s desatinnou ciarkou a aspon minDecimals
 * desatinnymi miestami.
 */
public class TngTextFieldBigDecimal extends TngTextField {
	private int minDecimals;

	public TngTextFieldBigDecimal() {
		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	public void setMinDecimals(int minDecimals) {
		this.minDecimals = minDecimals;
	}

	/**null zobrazi prazdne pole; napr. 12.5 pri minDecimals 2 ako "12,50", 1.125 ako "1,125". */
	public void setBigDecimal(BigDecimal value) {
		if(value == null) {
			setEmpty();
			return;
		}
		if(value.scale() < minDecimals)
			value = value.setScale(minDecimals);
		setText(TngUtilities.numberToString(value));
	}
}
