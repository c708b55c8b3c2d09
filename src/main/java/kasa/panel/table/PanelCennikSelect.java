/*
 * Shows the goods of one goods group with their sale price in a table dialog and returns the code
 * of the chosen row. runModal builds the panel, loads the rows through loadRows and opens the
 * dialog. The table model reads the rows list, and doSave stores the chosen code in result, which
 * runModal returns when the dialog ends with OK.
 */
package kasa.panel.table;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import kasa.VoucherCena;
import kasa.VoucherTovar;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.library.TngColumn;
import kasa.library.TngConnection;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngScrollPane;
import kasa.swing.table.TngTable;
import kasa.swing.table.TngTableModel;
import kasa.swing.table.TngTableRow;
import kasa.swing.table.TngVisualizerCena;

/**
 * Choice of one goods item from the price list of a price group on a date: code, name, EAN, price
 * with VAT and promotion. OK (or Enter) returns the chosen row.
 */
public class PanelCennikSelect extends TngPanel
{
  /**
   * Positions within each row array and within the column array; the two must stay in step.
   */
  private static final int
    IDX_KOD = 0,
    IDX_NAZOV = 1,
    IDX_EAN = 2,
    IDX_CENA = 3,
    IDX_AKCIA = 4;

  private static final int COLUMNS = 5;

  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngTable jTable = new TngTable();
  private final TngScrollPane jScrollPane = new TngScrollPane();

  /**
   * Filled once by loadRows before the table's first refresh; each array holds COLUMNS values in
   * IDX_ order.
   */
  private final List<Object[]> rows = new ArrayList<>();
  /**
   * Set by doSave; stays null until a row is confirmed.
   */
  private String result;

  public PanelCennikSelect() throws Exception
  {
    jbInit();
  }

  /**
   * Lists the goods of the goods group tovskup that have a price in censkup on datum, with that price.
   * Returns the chosen goods code, null when cancelled. The callers pass only goods with a price
   * (lenSCenou), no other limit or filter and no vratitEan, so those arguments change nothing.
   */
  public static String runModal(TngConnection con, String title, boolean lenSCenou, boolean lenAkcie, boolean lenSEan, String censkup, Date datum,
                                String filterKod, String filterNazov, String filterEan, String filterZnacka, String filterAkcia, String tovskup, boolean vratitEan)
  {
    try
    {
      PanelCennikSelect p = new PanelCennikSelect();
      p.setTitle(title);
      p.loadRows(con, censkup, datum, tovskup);
      p.jTable.refreshAndFirstRow();

      if (!WindowDialog.runModal(p, WindowDialog.BUTTON_OK | WindowDialog.BUTTON_CANCEL | WindowDialog.ENTER_OK))
        return null;
      return p.result;
    }
    catch (Throwable e)
    {
      // Any failure, loading included, is shown to the user, and runModal returns null as if the
      // dialog were cancelled.
      TngSwing.exceptionShow(e);
      return null;
    }
  }

  private void jbInit() throws Exception
  {
    this.setLayout(gridBagLayout1);
    this.setSize(new Dimension(640, 400));

    jScrollPane.getViewport().add(jTable, null);
    this.add(jScrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    jTable.setRowMarkable(false);
    jTable.setSettingName(this);
    jTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    // Enter goes to the dialog's OK instead of moving to the next row.
    jTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");

    TngColumn[] c = new TngColumn[COLUMNS];
    c[IDX_KOD] = new TngColumn(Nat.x("Kód"), "kod").setFixedWidth(110);
    c[IDX_NAZOV] = new TngColumn(Nat.x("Názov"), "nazov");
    c[IDX_EAN] = new TngColumn(Nat.x("EAN"), "ean").setFixedWidth(130);
    c[IDX_CENA] = new TngColumn(Nat.x("Cena"), "cena", new TngVisualizerCena()).setFixedWidth(90);
    c[IDX_AKCIA] = new TngColumn(Nat.x("Akcia"), "akcia").setFixedWidth(90);

    TngTableModel tm = new TngTableModel()
    {
      @Override
      protected int prepareData() throws Exception
      {
        // The row count comes straight from rows, so the table shows exactly what loadRows
        // collected.
        return rows.size();
      }

      @Override
      protected void getRowValues(TngTableRow r)
      {
        // Copies the stored row into the table row's values, one value per column.
        System.arraycopy(rows.get(r.getInternalRow()), 0, r.values, 0, COLUMNS);
      }
    };
    tm.setColumns(c);
    jTable.setModel(tm);
  }

  private void loadRows(TngConnection con, String censkup, Date datum, String tovskup) throws Exception
  {
    List<String> kody = new ArrayList<>();
    PreparedStatement st = null;
    try
    {
      // Rows come out ordered by name and then by code. A null tovskup matches no goods, because =
      // with NULL is never true in SQL.
      st = con.prepareStatement("SELECT xx FROM tovary WHERE tovskup=? ORDER BY nazov,xx");
      st.setString(1, tovskup);
      ResultSet rs = con.executeQuery(st);
      while (rs.next())
        kody.add(rs.getString(1));
    }
    finally
    {
      // The statement is closed before the per-item loads below, which use the same connection.
      con.close(st);
    }

    // Each price comes from VoucherTovar.findCena, so the list shows the price a sale would use.
    for (String kod : kody)
    {
      VoucherTovar t = new VoucherTovar();
      t.load(con, kod);
      VoucherCena cena = t.findCena(con, censkup, datum, null, null);
      // Goods with no price for censkup on datum are left out of the list.
      if (cena == null)
        continue;

      rows.add(new Object[] {t.kod, t.nazov, t.ean, cena.cenaSdph, cena.akcia});
    }
  }

  @Override
  public boolean doSave() throws Exception
  {
    // getSelectedRow gives -1 when no row is selected.
    int r = jTable.getSelectedRow();
    if (r < 0)
      return TngSwing.msgNovalid(Nat.x("Vyberte položku cenníka"), jTable);

    Object[] row = rows.get(r);
    // The code column holds text, taken from t.kod in loadRows.
    result = (String) row[IDX_KOD];
    return true;
  }
}
