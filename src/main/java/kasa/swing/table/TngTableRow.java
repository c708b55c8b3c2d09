/*
 * Created only inside this package, by TngTableModel.refresh, with values already sized to the
 * column count; the subclass writes each value at its column index.
 */
package kasa.swing.table;

/**Riadok tabulky, ktory TngTableModel.getRowValues plni hodnotami v poradi stlpcov.
 */
public class TngTableRow {
	private final int internalRow;
	public final Object[] values;

	TngTableRow(int internalRow, int columns) {
		this.internalRow = internalRow;
		this.values = new Object[columns];
	}

	/**Index riadku v datach modelu (0 az prepareData()-1). */
	public int getInternalRow() {
		return internalRow;
	}
}
