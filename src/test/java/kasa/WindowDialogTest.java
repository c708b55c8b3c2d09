/*
 * Drives a sample TngPanel through WindowDialog.runModal with TestGui. PanelItems keeps a list of
 * codes that the text field, the F5 button and the barcode reader add to and F8 deletes from, and
 * shows them in a table and a sum field. Its doSave and doCancel decide whether the dialog may
 * close. One test covers typing, keys, scanning, a failing save and a good save; the other covers
 * an empty save, a declined cancel and closing by the close box.
 */
package kasa;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import kasa.device.Readers;
import kasa.device.ReadersListener;
import kasa.library.TngColumn;
import kasa.swing.KeyListenerPressed;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.button.ToolsButtonDefault;
import kasa.swing.component.TngScrollPane;
import kasa.swing.component.TngTextField;
import kasa.swing.component.TngTextFieldBigDecimal;
import kasa.swing.table.TngTable;
import kasa.swing.table.TngTableModel;
import kasa.swing.table.TngTableRow;
import kasa.swing.table.TngVisualizerCena;

/** A TngPanel with fields, a table and hit-key buttons in WindowDialog.runModal (run under Xvfb). */
class WindowDialogTest {
	/** Items typed (Enter), added (F5) or scanned; F8 deletes the selected one; saving needs one. */
	static class PanelItems extends TngPanel implements ReadersListener {
		final List<String> items = new ArrayList<>();
		final TngTextField field = new TngTextField();
		final TngTextFieldBigDecimal suma = new TngTextFieldBigDecimal();
		final ToolsButtonDefault add = new ToolsButtonDefault();
		final ToolsButtonDefault delete = new ToolsButtonDefault();
		final TngTable table = new TngTable();

		PanelItems() {
			setTitle("Polo\u017eky testu");
			field.setColumns(10);
			field.enterNotTransferFocus();
			field.suppressActionOnLostFocus();
			// Enter in the field adds its text; the key listener passes key presses on to the
			// table, so Up in the field moves the table's selection.
			field.addActionListener(e -> insert(field.getText()));
			field.addKeyListener(new KeyListenerPressed(table::listenerKeyPressed));
			suma.setMinDecimals(2);
			suma.setReadOnly(true);
			add.setHitKey(KeyEvent.VK_F5);
			add.addActionListener(e -> insert(field.getText()));
			delete.setHitKey(KeyEvent.VK_F8);
			delete.addActionListener(e -> {
				// Removes the selected row and selects the same index again; after the last row is
				// removed, the test expects the selection on the new last row.
				int r = table.getSelectedRow();
				items.remove(r);
				table.refreshDataOnly();
				table.setRow(r);
			});
			TngTableModel m = new TngTableModel() {
				@Override protected int prepareData() {
					// The row count is read from items on every refresh, so the table follows the
					// list.
					return items.size();
				}

				@Override protected void getRowValues(TngTableRow r) {
					r.values[0] = items.get(r.getInternalRow());
					// The price column shows the code's length, e.g. C333 gives 4, rendered as
					// 4,00.
					r.values[1] = new BigDecimal(items.get(r.getInternalRow()).length());
				}
			};
			m.setColumns(new TngColumn[] {new TngColumn("K\u00f3d", "kod").setFixedWidth(80), new TngColumn("Cena", "cena", new TngVisualizerCena())});
			table.setModel(m);
			table.setRowMarkable(false);
			var scroll = new TngScrollPane();
			scroll.getViewport().add(table);
			add(field);
			add(add);
			add(delete);
			add(suma);
			add(scroll);
			setSize(500, 300);
			setOptimalSize();
		}

		void insert(String s) {
			items.add(s);
			field.setEmpty();
			// The sum shows the count divided by ten: three items give 0.30.
			suma.setBigDecimal(new BigDecimal(items.size()).movePointLeft(1));
			table.refreshAndLastRow();
		}

		@Override public void codeReaded(String code, boolean isBarcode) {
			insert(code);
		}

		@Override public boolean doSave() throws Exception {
			// Typing chyba makes the save throw with a cause, and the error box shows both
			// messages on separate lines.
			if("chyba".equals(field.getText()))
				throw new Exception("Ulo\u017eenie zlyhalo", new IllegalStateException("pr\u00ed\u010dina"));
			// Saving needs at least one item; otherwise msgNovalid reports it at the field and, as
			// the second test expects, the dialog stays open.
			return !items.isEmpty() || TngSwing.msgNovalid("Pridajte polo\u017eku", field);
		}

		@Override public boolean doCancel() {
			// The dialog closes on cancel only when this question is answered with Áno; Nie keeps
			// it open.
			return TngSwing.msgAsk("Zru\u0161i\u0165 polo\u017eky?");
		}
	}

	@Test
	void itemsEnteredByKeysAndScannerThenSaved() throws Throwable {
		var p = new PanelItems();
		var ui = TestGui.later(() -> {
			JDialog d = TestGui.waitDialog("Polo\u017eky testu");
			assertEquals("F5", p.add.getText());
			TestGui.type(p.field, "A1");
			// The text is set without Enter, so only F5 adds B22.
			TestGui.onEdt(() -> p.field.setText("B22"));
			TestGui.pressKey(p.field, KeyEvent.VK_F5);
			Readers.codeReaded("C333", true);
			// Waits until the events queued by the scanner call are handled, so C333 is in the
			// list before the checks.
			TestGui.onEdt(() -> {});
			assertEquals(List.of("A1", "B22", "C333"), p.items);
			assertEquals(2, p.table.getSelectedRow());
			assertEquals("4,00", ((JLabel) p.table.prepareRenderer(p.table.getCellRenderer(2, 1), 2, 1)).getText());
			assertEquals("0,30", p.suma.getText());

			TestGui.pressKey(p.field, KeyEvent.VK_UP);
			assertEquals(1, p.table.getSelectedRow());
			TestGui.pressKey(p.field, KeyEvent.VK_F8);
			assertEquals(List.of("A1", "C333"), p.items);
			assertEquals(1, p.table.getSelectedRow());
			// The second delete removes C333 and leaves A1 selected at row 0.
			TestGui.pressKey(p.field, KeyEvent.VK_F8);
			assertEquals(0, p.table.getSelectedRow());

			TestGui.onEdt(() -> p.field.setText("chyba"));
			TestGui.click(d, "OK");
			assertEquals("Ulo\u017eenie zlyhalo\npr\u00ed\u010dina", TestGui.answer("OK"));
			TestGui.onEdt(() -> p.field.setText(""));
			// Enter on the root pane saves; with A1 left the save succeeds and runModal returns
			// true.
			TestGui.pressKey(d.getRootPane(), KeyEvent.VK_ENTER);
		});
		boolean saved = WindowDialog.runModal(p, 19);
		ui.join();
		assertTrue(saved);

		ui = TestGui.later(() -> assertTrue(TestGui.answer("OK").contains("D4")));
		// With the dialog closed the code no longer reaches the panel; the test expects a message
		// box naming it and an unchanged list.
		Readers.codeReaded("D4", true);
		ui.join();
		assertEquals(List.of("A1"), p.items);
	}

	@Test
	void saveAndCancelDecideWhetherItCloses() throws Throwable {
		var p = new PanelItems();
		var ui = TestGui.later(() -> {
			JDialog d = TestGui.waitDialog("Polo\u017eky testu");
			TestGui.click(d, "OK");
			assertEquals("Pridajte polo\u017eku", TestGui.answer("OK"));
			// Escape calls doCancel; answering Nie keeps the dialog showing.
			TestGui.pressKey(d.getRootPane(), KeyEvent.VK_ESCAPE);
			assertEquals("Zru\u0161i\u0165 polo\u017eky?", TestGui.answer("Nie"));
			assertTrue(d.isShowing());
			TestGui.close(d);
			TestGui.answer("\u00c1no");
		});
		boolean saved = WindowDialog.runModal(p, 3);
		ui.join();
		assertFalse(saved);
	}
}
