/*
 * Extends TngTextArea with a monospaced font and, while editable and focused, paints the caret's
 * 1-based row and column in the bottom-right corner over the text. A caret listener repaints on
 * every caret move of an editable area so the label stays current.
 */
package kasa.swing.component;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import kasa.swing.TngSwing;

public class TngTextAreaMonospaced extends TngTextArea {
	private final static int POSITION_PADDING = 6;

	public TngTextAreaMonospaced() {
		this(-1);
	}

	public TngTextAreaMonospaced(int maxLength) {
		super(maxLength);
		// Keeps the size of the font set by the base class and changes only the family and style.
		setFont(new Font(Font.MONOSPACED, Font.PLAIN, getFont().getSize()));

		addCaretListener(e -> { if (isEditable()) repaint(); });//prekresli poziciu kurzora
	}

/**
 * A single builder shared by all instances and emptied before each use.
 */
private static StringBuilder positionBuff = new StringBuilder(20);
private static final Color POSITION_COLOR = new Color(115,164,209);
private static final Font POSITION_FONT = TngSwing.getBaseFont();

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (isEditable() && hasFocus()) { // pozicia kurzora len pri editacii s fokusom
			String position;
			try {
				// For text "ab\ncd" with the caret at offset 4, the line index 1 gives row 2, and
				// the line start 3 gives column 4-3+1 = 2, so the label reads "row:2 col:2"; any
				// exception shows "row:? col:?".
				int pos = getCaretPosition();
				int row = getLineOfOffset(pos) + 1;
				int col = pos - getLineStartOffset(row - 1) + 1;
				positionBuff.setLength(0);
				positionBuff.append("row:").append(row).append(" col:").append(col);
				position = positionBuff.toString();
			} catch (Exception e) {
				position = "row:? col:?";
			}

			// Drawing on a copy keeps the font and colour changes out of later painting; the text
			// ends 6 pixels from the right edge, with its baseline 6 pixels above the bottom.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setFont(POSITION_FONT);
			FontMetrics fm = g2.getFontMetrics();
			int textWidth = fm.stringWidth(position);
			int x = this.getWidth() - textWidth - POSITION_PADDING;
			int y = this.getHeight() - POSITION_PADDING;
			g2.setColor(POSITION_COLOR);
			g2.drawString(position, x, y);
			g2.dispose();
		}

	}

}
