/*
 * Static helpers shared by the Tng components: one base font applied by initComponent, color and
 * font derivation, Enter-key focus transfer, and modal JOptionPane messages. Every message is
 * parented to the window that is active per the keyboard focus manager, so it appears over the
 * window the user works in. The warning and validation helpers always return false, so a
 * validation method can end with their call. The static block adjusts one UIManager default, once,
 * when the class is first used.
 */
package kasa.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import kasa.library.Nat;

/**Spolocne nastavenia a dialogy Tng komponentov: fonty, farby, fokus a hlasenia pouzivatelovi.
 */
public final class TngSwing {
	/**
	 * Background color that TngTextField.setReadOnly gives a read-only field.
	 */
	public static final Color readonlyBackgroundColor = new Color(236, 236, 236);
	public static final Color focusColorError = new Color(255, 200, 200);

	/**
	 * Font objects are immutable, so every component can share this one instance.
	 */
	private static final Font baseFont = new Font(Font.DIALOG, Font.PLAIN, 13);

	static {
		// TngListRendererSimple shades odd rows with this color. Look and feels without it (Metal)
		// get a light gray.
		if(UIManager.getColor("Table.alternateRowColor") == null)
			UIManager.put("Table.alternateRowColor", new Color(242, 242, 242));
	}

	private TngSwing() {
	}

	public static Font getBaseFont() {
		return baseFont;
	}

	/**Zakladne nastavenie kazdeho Tng komponentu. */
	public static void initComponent(JComponent c) {
		c.setFont(baseFont);
	}

	/**Enter bez modifikatorov prenesie fokus na dalsi komponent, ak je enterTransfer zapnuty.
	 * @return true ak klaves spracoval (a skonzumoval)
	 */
	public static boolean resolveFocus(JComponent c, KeyEvent e, boolean enterTransfer) {
		// Any modifier lets Enter pass through, e.g. Shift+Enter stays with the component. With
		// enterTransfer off the method also returns false, so the caller processes the key
		// normally.
		if(!enterTransfer || e.getKeyCode() != KeyEvent.VK_ENTER || e.getModifiersEx() != 0)
			return false;
		// Consuming marks the event as handled for later listeners, and the true result lets
		// TngTextField skip its own processing of this Enter.
		e.consume();
		c.transferFocus();
		return true;
	}

	/**Stmavi farbu o podiel factor (0.04 = o 4 %). */
	public static Color colorDarken(Color c, float factor) {
		// Example: factor 0.04 gives f 0.96, so red 200 becomes round(192.0) = 192 while alpha is
		// kept. A factor above 1 gives negative components, which the Color constructor rejects
		// with an exception.
		float f = 1 - factor;
		return new Color(Math.round(c.getRed() * f), Math.round(c.getGreen() * f), Math.round(c.getBlue() * f), c.getAlpha());
	}

	public static Font createFontAbsolute(Font font, int style, int size) {
		// The int size widens to float, so this calls deriveFont(style, size) in points; size 16
		// gives a 16-point font in the given style.
		return font.deriveFont(style, size);
	}

	public static Font createFontRelative(Font font, int style, float factor) {
		// Scales the current size, e.g. a 13-point font with factor 1.5 becomes 19.5 points.
		return font.deriveFont(style, font.getSize2D() * factor);
	}

	public static void msgInfo(String msg) {
		show(msg, Nat.x("Inform\u00e1cia"), JOptionPane.INFORMATION_MESSAGE);
	}

	public static void msgError(String msg) {
		show(msg, Nat.x("Chyba"), JOptionPane.ERROR_MESSAGE);
	}

	/**@return vzdy false, aby volajuci mohol napisat {@code return msgWarning(...)} */
	public static boolean msgWarning(String msg) {
		show(msg, Nat.x("Upozornenie"), JOptionPane.WARNING_MESSAGE);
		// The dialog is modal, so false is returned only after the user closes it.
		return false;
	}

	/**Hlasenie o neplatnych udajoch. @return vzdy false */
	public static boolean msgNovalid(String msg) {
		return msgNovalid(msg, null);
	}

	/**Hlasenie o neplatnych udajoch; potom presunie fokus na komponent focus (ak nie je null).
	 * @return vzdy false
	 */
	public static boolean msgNovalid(String msg, Component focus) {
		show(msg, Nat.x("Neplatn\u00e9 \u00fadaje"), JOptionPane.WARNING_MESSAGE);
		if(focus != null)
			focus.requestFocusInWindow();
		return false;
	}

	/**Otazka Ano/Nie. @return true pri odpovedi Ano */
	public static boolean msgAsk(String msg) {
		Object[] options = {Nat.x("\u00c1no"), Nat.x("Nie")};
		// The two custom labels replace the look and feel's own buttons, and r is the index of the
		// chosen label. Closing the dialog gives CLOSED_OPTION, -1, which counts as the second
		// answer.
		int r = JOptionPane.showOptionDialog(activeWindow(), msg, Nat.x("Ot\u00e1zka"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		return r == 0;
	}

	/**Zobrazi chybu s textami vsetkych jej pricin, kazdu na novom riadku. */
	public static void exceptionShow(Throwable e) {
		StringBuilder sb = new StringBuilder();
		// Walks the cause chain from the outermost exception inward. A null message falls back to
		// toString, which holds at least the class name.
		for(Throwable t = e; t != null; t = t.getCause()) {
			String m = t.getMessage() == null ? t.toString() : t.getMessage();
			// A wrapper whose message is its cause's toString() would repeat the same line.
			if(sb.indexOf(m) < 0)
				sb.append(sb.length() == 0 ? "" : "\n").append(m);
		}
		msgError(sb.toString());
	}

	/**Zobrazi text v modalnom okne s needitovatelnou rolovacou plochou. */
	public static void textShow(String title, String text) {
		JTextArea area = new JTextArea(text);
		area.setEditable(false);
		// A monospaced font at the base size keeps columns in the text aligned.
		area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, baseFont.getSize()));
		// Putting the caret at 0 makes the scroll pane open at the top of long text.
		area.setCaretPosition(0);
		JScrollPane scroll = new JScrollPane(area);
		Dimension d = area.getPreferredSize();
		// The view is the text's preferred size plus 30, capped at 800 by 500. A text preferring
		// 1000x200 gets 800x230 and scrolls sideways only.
		scroll.setPreferredSize(new Dimension(Math.min(d.width + 30, 800), Math.min(d.height + 30, 500)));
		JOptionPane.showMessageDialog(activeWindow(), scroll, title, JOptionPane.PLAIN_MESSAGE);
	}

	private static void show(String msg, String title, int type) {
		JOptionPane.showMessageDialog(activeWindow(), msg, title, type);
	}

	/**Aktivne okno ako rodic hlaseni (null = stred obrazovky). */
	static Component activeWindow() {
		// getActiveWindow returns null when no window of this application is active, e.g. before
		// any frame is showing.
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
	}
}
