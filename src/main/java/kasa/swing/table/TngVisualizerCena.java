/*
 * A right-aligned cell renderer: BigDecimal cells go through TngUtilities.price, null becomes an
 * empty cell, and any other value shows its toString.
 */
package kasa.swing.table;

import java.math.BigDecimal;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import kasa.library.TngUtilities;

/**Zobrazi cenu (BigDecimal) ako TngUtilities.price, zarovnanu vpravo.
 */
public class TngVisualizerCena extends DefaultTableCellRenderer {
	public TngVisualizerCena() {
		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	@Override protected void setValue(Object value) {
		setText(value instanceof BigDecimal b ? TngUtilities.price(b) : value == null ? "" : value.toString());
	}
}
