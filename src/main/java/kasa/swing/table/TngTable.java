/*
 * A JTable bound to a TngTableModel. Column titles come from the model, and
 * createDefaultColumnsFromModel applies each TngColumn's renderer and fixed width whenever the
 * columns are rebuilt. The refresh variants reload the model's data, show any failure in a message
 * instead of throwing, and then pick a row through setRow, which clamps the index into range.
 * listenerKeyPressed lets another component move this table's selection.
 */
package kasa.swing.table;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

import kasa.library.TngColumn;
import kasa.swing.TngSwing;

/**Specializovany komponent zalozeny na JTable pouzivany v TngSwing, zobrazuje TngTableModel.
 * <br>- stlpce (titulok, pevna sirka, vizualizer) podla TngColumn modelu
 * <br>- refresh metody nacitaju data modelu a nastavia vybrany riadok
 */
public class TngTable extends JTable {
	public TngTable() {
		TngSwing.initComponent(this);
		setFillsViewportHeight(true);
		// Row height is the font's line height plus 6 pixels of padding, computed once from the
		// base font set just above.
		setRowHeight(getFontMetrics(getFont()).getHeight() + 6);
		getTableHeader().setReorderingAllowed(false);
		// F8 patri tlacidlu s tymto klavesom (ToolsButtonDefault.setHitKey), nie fokusu hlavicky tabulky
		getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), "none");
	}

	public void setModel(TngTableModel model) {
		// This overload narrows the parameter to TngTableModel. The inherited setModel(TableModel)
		// still accepts any model, and then the column settings below are skipped.
		super.setModel(model);
	}

	@Override public void createDefaultColumnsFromModel() {
		super.createDefaultColumnsFromModel();
		// JTable's constructor calls this with its own default model before any TngTableModel is
		// set, so such a model only gets the plain columns.
		if(!(getModel() instanceof TngTableModel m))
			return;
		// View and model indexes match here because the columns were just created in model order.
		for(int i = 0; i < getColumnCount(); i++) {
			TngColumn c = m.getColumn(i);
			TableColumn tc = getColumnModel().getColumn(i);
			if(c.visualizer != null)
				tc.setCellRenderer(c.visualizer);
			// Setting min, max and preferred to the same width pins the column, so neither the
			// user nor auto-resize can change it. A width of 0 or less keeps the default sizing.
			if(c.fixedWidth > 0) {
				tc.setMinWidth(c.fixedWidth);
				tc.setMaxWidth(c.fixedWidth);
				tc.setPreferredWidth(c.fixedWidth);
			}
		}
	}

	/**Viac vybranych (oznacenych) riadkov naraz; false = len jeden riadok. */
	public void setRowMarkable(boolean markable) {
		setSelectionMode(markable ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
	}

	/**Meno tabulky (pre jej nastavenia) podla komponentu, v ktorom je. */
	public void setSettingName(Component owner) {
		// Only the simple class name is used, so two tables inside the same owner class share one
		// name.
		setName(owner.getClass().getSimpleName());
	}

	/**Vyberie riadok r, mimo rozsahu najblizsi existujuci (napr. po zmazani posledneho ten pred nim);
	 * prazdna tabulka nema vyber.
	 */
	public void setRow(int r) {
		int n = getRowCount();
		if(n == 0) {
			clearSelection();
			return;
		}
		// Clamping example: with 5 rows, r 7 selects row 4 and r -3 selects row 0.
		r = Math.max(0, Math.min(r, n - 1));
		setRowSelectionInterval(r, r);
		// Scrolling keeps the newly selected row visible after a key move or a refresh.
		scrollRectToVisible(getCellRect(r, 0, true));
	}

	public void refreshAndFirstRow() {
		refresh();
		setRow(0);
	}

	public void refreshAndLastRow() {
		refresh();
		// On an empty table the index is -1, and setRow then clears the selection.
		setRow(getRowCount() - 1);
	}

	/**Nacita data a ponecha vybrany riadok na rovnakej pozicii. */
	public void refreshDataOnly() {
		// The index is read before refresh because a full data change clears JTable's selection.
		// If the table shrank, setRow moves to the nearest remaining row, and no selection before
		// means none after.
		int r = getSelectedRow();
		refresh();
		if(r >= 0)
			setRow(r);
	}

	private void refresh() {
		try {
			((TngTableModel) getModel()).refresh();
		} catch(Throwable e) {
			TngSwing.exceptionShow(e);
		}
	}

	/**Pre KeyListener ineho komponentu: hore, dole, o stranu hore a dole posunu vyber tabulky. */
	public void listenerKeyPressed(KeyEvent e) {
		// A page is the number of whole rows that fit the visible area, at least 1: a 230-pixel
		// view with 23-pixel rows gives 10.
		int page = Math.max(1, getVisibleRect().height / getRowHeight());
		int step;
		switch(e.getKeyCode()) {
			case KeyEvent.VK_UP: step = -1; break;
			case KeyEvent.VK_DOWN: step = 1; break;
			case KeyEvent.VK_PAGE_UP: step = -page; break;
			case KeyEvent.VK_PAGE_DOWN: step = page; break;
			default: return;
		}
		// Only the four handled keys are consumed; any other key reaches its source component
		// unchanged.
		e.consume();
		int r = getSelectedRow();
		// With no selection, any of the four keys selects row 0. Otherwise setRow clamps, so Page
		// Down near the end stops at the last row.
		setRow(r < 0 ? 0 : r + step);
	}
}
