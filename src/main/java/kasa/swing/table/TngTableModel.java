/*
 * Caches every cell value. refresh asks prepareData for a row count, lets getRowValues fill one
 * TngTableRow per index, and swaps in the new array only once all rows are built, so reads between
 * refreshes never call the subclass. setColumns sets the column definitions and rebuilds the table
 * structure.
 */
package kasa.swing.table;

import javax.swing.table.AbstractTableModel;

import kasa.library.TngColumn;

/**Model TngTable: prepareData pripravi data a vrati pocet riadkov, getRowValues naplni hodnoty
 * riadku. Hodnoty sa nacitaju pri refresh a drzia sa az do dalsieho refresh.
 */
public abstract class TngTableModel extends AbstractTableModel {
	private TngColumn[] columns = new TngColumn[0];
	private Object[][] data = new Object[0][];

	protected abstract int prepareData() throws Exception;

	protected abstract void getRowValues(TngTableRow r);

	public void setColumns(TngColumn[] columns) {
		this.columns = columns;
		fireTableStructureChanged();
	}

	public TngColumn getColumn(int column) {
		return columns[column];
	}

	/**Znova nacita vsetky riadky. */
	public void refresh() throws Exception {
		// prepareData runs first, so a subclass can load its rows there and then serve each index
		// to getRowValues. setColumns must come before refresh, because each row gets
		// columns.length slots.
		int count = prepareData();
		Object[][] d = new Object[count][];
		for(int i = 0; i < count; i++) {
			TngTableRow r = new TngTableRow(i, columns.length);
			getRowValues(r);
			d[i] = r.values;
		}
		// Assigning after the loop keeps the previous data if prepareData or getRowValues throws.
		data = d;
		fireTableDataChanged();
	}

	@Override public int getRowCount() {
		return data.length;
	}

	@Override public int getColumnCount() {
		return columns.length;
	}

	@Override public String getColumnName(int column) {
		return columns[column].title;
	}

	@Override public Object getValueAt(int row, int column) {
		return data[row][column];
	}
}
