/*
 * Renders each TngListItemLeftRight as one panel, with the left text filling the row and the right
 * text right-aligned at its end. The same panel and labels are reused for every cell, so each call
 * rewrites font, texts, width and background before returning the panel. Odd rows get a slightly
 * darkened copy of the list background, which is cached between calls.
 */
package kasa.swing.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

import kasa.swing.TngSwing;

public class TngListRendererLeftRight extends JPanel implements ListCellRenderer<TngListItemLeftRight> {
	private final JLabel leftLabel = new JLabel();
	private final JLabel rightLabel = new JLabel();

	public TngListRendererLeftRight(int gap) {
		leftLabel.setHorizontalAlignment(JLabel.LEFT);
		rightLabel.setHorizontalAlignment(JLabel.RIGHT);
		leftLabel.setBorder(new EmptyBorder(2, 3, 2, 0));
		rightLabel.setBorder(new EmptyBorder(2, 0, 2, 3));
		setLayout(new GridBagLayout());
		// Weight 1.0 with HORIZONTAL fill gives the left label all spare width; the right label
		// keeps its preferred width, and the left label's right inset of gap pixels separates
		// them.
		add(leftLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, gap), 0, 0));
		add(rightLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends TngListItemLeftRight> list, TngListItemLeftRight value, int index, boolean isSelected, boolean cellHasFocus) {
		Font font = list.getFont();
		leftLabel.setFont(font);
		rightLabel.setFont(font);
		leftLabel.setText(value.leftText);
		rightLabel.setText(value.rightText);
		// Width follows the list's current width so the row spans it; height stays at the panel's
		// preferred height derived from the labels.
		setPreferredSize(new Dimension(list.getWidth(), getPreferredSize().height));
		setBackground(resolveBackgroundColor(list, value, index, isSelected));
		setOpaque(true);
		return this;
	}

	private Color colorBackground;
	private Color colorBackgroundOdd;

	/**
	 * Selected rows use the list's selection background, even indexes (0, 2, ...) the plain list
	 * background, and odd ones that background darkened by 0.04 through TngSwing.colorDarken.
	 */
	public Color resolveBackgroundColor(JList<? extends TngListItemLeftRight> list, TngListItemLeftRight value, int index, boolean isSelected) {
		if (isSelected)
			return list.getSelectionBackground();
		var color = list.getBackground();
		if (index % 2 == 0)
			return color;
		// Recomputed only when the list background is a different Color object than the cached
		// one, so one white background is darkened once and reused for every odd row.
		if (colorBackground == null || colorBackground != color) {
			colorBackground = color;
			colorBackgroundOdd = TngSwing.colorDarken(color, 0.04f);
		}
		return colorBackgroundOdd;
	}

}
