/*
 * Checks the Tng list and text components and the list renderers through their visible effects.
 * These are list model edits and selection, and the Enter key either moving the focus or not. They
 * are the text area's length limit, its empty-value error with background and tooltip, and
 * Ctrl+Enter versus Enter. They are also the popup menu items, the caret position painted by the
 * monospaced area only while it has focus, and the renderer colors. GUI tests share the frame
 * field: showFocused creates it and closeFrame disposes it after each test.
 */
package kasa.swing.component;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.MenuSelectionManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kasa.TestGui;
import kasa.swing.TngSwing;

/** TngList, TngTextArea, TngTextAreaMonospaced and the list renderers (run under Xvfb). */
class TngComponentsTest {
	/**
	 * Stays null in tests that never show a window, which is why closeFrame checks it.
	 */
	private JFrame frame;

	@AfterEach
	void closeFrame() {
		if(frame != null)
			TestGui.onEdt(frame::dispose);
	}

	/** Shows the components in a frame and gives the focus to the first one. */
	private void showFocused(Component... cs) {
		TestGui.onEdt(() -> {
			frame = new JFrame("test");
			frame.setLayout(new FlowLayout());
			for(Component c : cs)
				frame.add(c);
			frame.setSize(400, 300);
			frame.setVisible(true);
			cs[0].requestFocus();
		});
		// The focus arrives after requestFocus returns, so the test polls for it instead of
		// asserting at once.
		waitFocus(cs[0]);
	}

	private static void waitFocus(Component c) {
		// Tries up to 200 times, 20 ms apart, about 4 seconds in all, before the assert fails with
		// "focus".
		for(int i = 0; i < 200 && !c.isFocusOwner(); i++)
			sleep(20);
		assertTrue(c.isFocusOwner(), "focus");
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch(InterruptedException e) {
			// Sleep may not throw a checked exception here, so an interrupt becomes a test
			// failure.
			throw new AssertionError(e);
		}
	}

	@Test
	void listItemsAndSelection() {
		var list = new TngList<String>();
		list.initModel("a", "b", "c");
		assertEquals(0, list.getSelectedIndex());
		list.refreshItems(new String[] {"x", "y"}, 1);
		assertEquals("y", list.getSelectedValue());
		// Index 5 is past the two new items, so no item is selected and the index is -1.
		list.refreshItems(List.of("p", "q"), 5);
		assertEquals(-1, list.getSelectedIndex());
		assertEquals("p", list.getItemAt(0));
		// Traced: p,q,r after the add, then q,r, then Q,r, then Q, hence one item "Q".
		list.addItem("r");
		list.removeItem("p");
		list.setItemAt(0, "Q");
		list.removeItemAt(1);
		assertEquals(1, list.getItemCount());
		assertEquals("Q", list.getItemAt(0));
	}

	@Test
	void listEnterMovesFocusUnlessDisabled() {
		var list = new TngList<String>();
		var next = new TngList<String>();
		list.initModel("a");
		showFocused(list, next);
		TestGui.pressKey(list, KeyEvent.VK_ENTER);
		waitFocus(next);

		next.enterNotTransferFocus();
		TestGui.pressKey(next, KeyEvent.VK_ENTER);
		// With focus transfer off, no focus change will come to wait for, so a fixed pause
		// precedes the check.
		sleep(200);
		assertTrue(next.isFocusOwner());
	}

	@Test
	void textAreaLengthEmptinessAndLineBreak() throws Exception {
		var area = new TngTextArea(5);
		// With a limit of 5, setText keeps "abcde", and a later insert straight into the document
		// adds nothing.
		area.setText("abcdefg");
		assertEquals("abcde", area.getText());
		area.getDocument().insertString(5, "xyz", null);
		assertEquals("abcde", area.getText());

		area.setText("");
		area.setNullable(false);
		area.setToolTipText("tip");
		// An empty text with nullable false yields this message, the error background and a
		// tooltip holding the message. The valid text below restores the tooltip "tip" set before.
		assertEquals("Polo\u017eka nesmie by\u0165 pr\u00e1zdna", area.getError(true));
		assertEquals(TngSwing.focusColorError, area.getBackground());
		assertTrue(area.getToolTipText().contains("nesmie"));
		area.setText("ok");
		assertNull(area.getError(true));
		assertNotEquals(TngSwing.focusColorError, area.getBackground());
		assertEquals("tip", area.getToolTipText());

		var next = new TngTextArea();
		showFocused(area, next);
		TestGui.onEdt(() -> area.setCaretPosition(1));
		// The caret sits between "o" and "k", so Ctrl+Enter inserts the line break there. Plain
		// Enter then moves the focus and leaves the text alone.
		TestGui.pressKey(area, KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK);
		assertEquals("o\nk", area.getText());
		TestGui.pressKey(area, KeyEvent.VK_ENTER);
		waitFocus(next);
		assertEquals("o\nk", area.getText());
	}

	/** Right-clicks the area and returns the texts of the popup menu it opened. */
	private static List<JMenuItem> popup(TngTextArea area) {
		// Sends a right-button press marked as a popup trigger at (5, 5). The opened popup must
		// then be the only element of the menu selection path.
		TestGui.onEdt(() -> area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
		var path = MenuSelectionManager.defaultManager().getSelectedPath();
		assertEquals(1, path.length, "popup open");
		var items = new java.util.ArrayList<JMenuItem>();
		// Every child of the popup is cast to JMenuItem, so the popup is expected to hold menu
		// items only.
		for(Component c : path[0].getComponent() instanceof java.awt.Container p ? p.getComponents() : new Component[0])
			items.add((JMenuItem) c);
		return items;
	}

	private static List<String> texts(List<JMenuItem> items) {
		return items.stream().map(JMenuItem::getText).toList();
	}

	@Test
	void textAreaPopupMenus() throws Throwable {
		var area = new TngTextArea();
		area.setText("hodnota");
		area.setReadOnly(true);
		area.setDetails(() -> "podrobne");
		showFocused(new JLabel("x"), area);

		var items = popup(area);
		assertEquals(List.of("Kop\u00edrova\u0165", "Zobrazi\u0165", "Podrobnosti"), texts(items));
		// Clicking the details item opens a dialog, so the check of its text is started as a
		// separate task first. The join waits for that task to finish.
		var ui = TestGui.later(() -> assertEquals("podrobne", TestGui.answer("OK")));
		TestGui.onEdt(items.get(2)::doClick);
		ui.join();
		// Closes the popup so that the next popup call again finds a path of length 1.
		MenuSelectionManager.defaultManager().clearSelectedPath();

		TestGui.onEdt(() -> area.setReadOnly(false));
		// The clipboard gets text before the editable popup opens, and the expected items are then
		// copy and paste only.
		java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.StringSelection("schranka"), null);
		assertEquals(List.of("Kop\u00edrova\u0165", "Vlo\u017ei\u0165"), texts(popup(area)));
		MenuSelectionManager.defaultManager().clearSelectedPath();
	}

	/** The bottom right corner of the painted area, where the caret position is drawn. */
	private static int[] corner(TngTextAreaMonospaced area, String drawn) {
		// Paints the area into an image. If drawn is given, the text is drawn on top in the base
		// font and given color, 6 px from the right and bottom edges, which gives the expected
		// picture. The pixels of the bottom right 150x30 block are returned.
		var img = new BufferedImage(area.getWidth(), area.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		TestGui.onEdt(() -> area.paint(g));
		if(drawn != null) {
			g.setFont(TngSwing.getBaseFont());
			g.setColor(new Color(115, 164, 209));
			g.drawString(drawn, area.getWidth() - g.getFontMetrics().stringWidth(drawn) - 6, area.getHeight() - 6);
		}
		g.dispose();
		return img.getRGB(area.getWidth() - 150, area.getHeight() - 30, 150, 30, null, 0, 150);
	}

	@Test
	void monospacedShowsCaretPositionWhileEditedAndFocused() {
		var area = new TngTextAreaMonospaced();
		area.setPreferredSize(new java.awt.Dimension(300, 200));
		area.setText("abc\ndefg");
		var other = new TngTextArea();
		showFocused(area, other);
		// In "abc\ndefg" the second line starts at offset 4, so offset 7 sits before "g", shown as
		// row 2, column 4.
		TestGui.onEdt(() -> area.setCaretPosition(7));
		int[] focused = corner(area, null);

		TestGui.onEdt(other::requestFocus);
		waitFocus(other);
		// The focused picture must equal the unfocused one with "row:2 col:4" drawn on it, and the
		// unfocused one alone must differ.
		assertArrayEquals(corner(area, "row:2 col:4"), focused);
		assertFalse(java.util.Arrays.equals(corner(area, null), focused), "no position without focus");
	}

	/**
	 * A list item that gives its own text color, or null for none.
	 */
	private record Colored(String text, Color color) implements TngListItemColorable {
		@Override public Color getForeground() {
			return color;
		}

		@Override public String toString() {
			return text;
		}
	}

	@Test
	void rendererSimpleColors() {
		var list = new TngList<Object>();
		var r = new TngListRendererSimple<Object>();
		// Odd rows take this look-and-feel color, so it must exist for the row checks below to
		// mean anything.
		Color odd = javax.swing.UIManager.getColor("Table.alternateRowColor");
		assertNotNull(odd);
		JLabel c = r.getListCellRendererComponent(list, "a", 0, false, false);
		assertEquals("a", c.getText());
		assertEquals(list.getBackground(), c.getBackground());
		assertEquals(Color.BLACK, c.getForeground());
		assertEquals(odd, r.getListCellRendererComponent(list, null, 1, false, false).getBackground());
		c = r.getListCellRendererComponent(list, "a", 1, true, false);
		// A selected row gets this fixed background and white text, whatever its index.
		assertEquals(new Color(165, 195, 220), c.getBackground());
		assertEquals(Color.WHITE, c.getForeground());
		// An item's own color wins even when selected, and a null color falls back to the list
		// foreground.
		assertEquals(Color.RED, r.getListCellRendererComponent(list, new Colored("c", Color.RED), 0, true, false).getForeground());
		assertEquals(list.getForeground(), r.getListCellRendererComponent(list, new Colored("c", null), 0, false, false).getForeground());
		// A disabled list shows no row striping and uses the list's own colors.
		list.setEnabled(false);
		c = r.getListCellRendererComponent(list, "a", 1, false, false);
		assertEquals(list.getBackground(), c.getBackground());
		assertEquals(list.getForeground(), c.getForeground());
	}

	@Test
	void rendererLeftRight() {
		JList<TngListItemLeftRight> list = new JList<>();
		list.setBackground(Color.WHITE);
		var r = new TngListRendererLeftRight(10);
		var p = (JPanel) r.getListCellRendererComponent(list, new TngListItemLeftRight("Hotovos\u0165", "10,00"), 1, false, false);
		assertEquals("Hotovos\u0165", ((JLabel) p.getComponent(0)).getText());
		assertEquals("10,00", ((JLabel) p.getComponent(1)).getText());
		// Row 1 is odd and gets a light gray, row 2 takes the list background, and a selected row
		// takes the list selection background.
		assertEquals(new Color(245, 245, 245), p.getBackground());
		assertEquals(Color.WHITE, r.getListCellRendererComponent(list, new TngListItemLeftRight("a", "b"), 2, false, false).getBackground());
		assertEquals(list.getSelectionBackground(), r.getListCellRendererComponent(list, new TngListItemLeftRight("a", "b"), 1, true, false).getBackground());
	}
}
