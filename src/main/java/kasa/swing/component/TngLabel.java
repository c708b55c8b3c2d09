/*
 * A JLabel that starts with the common base font. changeFontRelative rescales its current font,
 * e.g. factor 2 turns 13 points into 26.
 */
package kasa.swing.component;

import javax.swing.JLabel;

import kasa.swing.TngSwing;

/**Specializovany komponent zalozeny na JLabel pouzivany v TngSwing.
 */
public class TngLabel extends JLabel {
	public TngLabel() {
		TngSwing.initComponent(this);
	}

	public void changeFontRelative(int style, float factor) {
		setFont(TngSwing.createFontRelative(getFont(), style, factor));
	}
}
