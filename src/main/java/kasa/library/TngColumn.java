/*
 * A column description that is fixed once built, except fixedWidth, which setFixedWidth sets.
 */
package kasa.library;

import javax.swing.table.TableCellRenderer;

/**Popis stlpca tabulky TngTable: titulok, meno, volitelny vizualizer hodnot a pevna sirka.
 */
public class TngColumn {
	public final String title;
	public final String name;
	public final TableCellRenderer visualizer;
	/** pevna sirka v bodoch; 0 = sirku urci tabulka */
	public int fixedWidth;

	public TngColumn(String title, String name) {
		this(title, name, null);
	}

	public TngColumn(String title, String name, TableCellRenderer visualizer) {
		this.title = title;
		this.name = name;
		this.visualizer = visualizer;
	}

	/**
	 * Returns this, so a column can be built and sized in one expression, such as new TngColumn(t,
	 * n).setFixedWidth(80).
	 */
	public TngColumn setFixedWidth(int width) {
		fixedWidth = width;
		return this;
	}
}
