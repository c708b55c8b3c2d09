/*
 * Renders any list value on one reused opaque TngLabel with left-aligned text, showing null as a
 * single space. The two public resolve methods pick the background and foreground and can be
 * overridden. Selection colours are fixed and depend on whether the list has focus, and odd rows
 * of an enabled list take the look and feel's Table.alternateRowColor.
 */
package kasa.swing.component;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**Specializovany renderer pouzivany v TngSwing komponente.
 * <br>- rysovanie vyuzivajuce jediny opaque label ({@link #label})
 * <br>- alternativne zvyraznenie neparnych riadkov
 * <br>- farba popredia z poloziek {@link TngListItemColorable}
 * <br>- HORIZONTAL alignment LEFT
 * <br>- EMPTY hodnota = " "
 */
public class TngListRendererSimple<E> implements ListCellRenderer<E> {
	private static final Color selectionBackground = new Color(130, 170, 210);
	private static final Color selectionBackgroundNoFocus = new Color(165, 195, 220);
	/**
	 * Read once when the class loads, so changing the look and feel later does not update it.
	 */
	private static final Color backgroundOdd = UIManager.getColor("Table.alternateRowColor");

	private final TngLabel label;

	public TngListRendererSimple() {
		label = new TngLabel();
		label.setHorizontalAlignment(JLabel.LEFT);
		label.setBorder(new EmptyBorder(2, 3, 2, 3));
		label.setOpaque(true);
	}

	@Override
	public TngLabel getListCellRendererComponent(JList<? extends E> list, E value, int index, boolean isSelected, boolean cellHasFocus) {
		// Any non-null value is shown through toString.
		label.setText(value == null ? " " : value.toString());
		label.setFont(list.getFont());

		label.setBackground(resolveBackgroundColor(list, value, index, isSelected));
		label.setForeground(resolveForegroundColor(list, value, isSelected));

		return label;
	}

	public Color resolveBackgroundColor(JList<? extends E> list, E value, int index, boolean isSelected) {
		// A selected row in an unfocused list gets the lighter colour (165, 195, 220).
		if(isSelected)
			return list.hasFocus() ? selectionBackground : selectionBackgroundNoFocus;

		Color color = list.getBackground();
		// Disabled lists are not striped; in an enabled list index 1 gets backgroundOdd while
		// index 2 keeps the list background.
		if(list.isEnabled() && index%2!=0)
			color = backgroundOdd;
		return color;
	}

	public Color resolveForegroundColor(JList<? extends E> list, E value, boolean isSelected) {
		// An item's own colour wins even on a selected row; when it returns null, the list
		// foreground is used.
		if(value instanceof TngListItemColorable) {
			var coloring = (TngListItemColorable)value;
			Color c = coloring.getForeground();
			if(c == null)
				c = list.getForeground();
			return c;
		}

		// Other values are white when selected, black in an enabled list, and use the list
		// foreground only when the list is disabled.
		if(isSelected)
				return Color.WHITE;
			if(list.isEnabled())
				return Color.BLACK;
			return list.getForeground();
	}

}
