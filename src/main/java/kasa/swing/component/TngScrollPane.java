/*
 * A JScrollPane whose only change is a larger scroll step on both of its bars.
 */
package kasa.swing.component;

import javax.swing.JScrollPane;

/**Specializovany komponent zalozeny na JScrollPane pouzivany v TngSwing.
 */
public class TngScrollPane extends JScrollPane {
	public TngScrollPane() {
		// One wheel notch or arrow click scrolls about one row of text instead of one pixel.
		getVerticalScrollBar().setUnitIncrement(16);
		getHorizontalScrollBar().setUnitIncrement(16);
	}
}
