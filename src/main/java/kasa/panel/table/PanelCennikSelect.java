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
import kasa.library.TngUtilities;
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

  private final List<Object[]> rows = new ArrayList<>();
  private boolean vratitEan;
  private String result;

  public PanelCennikSelect() throws Exception
  {
    jbInit();
  }

  /**
   * Lists the goods of the goods group tovskup (null = all) with their price in censkup on datum,
   * limited by: lenSCenou only goods with a price, lenAkcie only promotion prices, lenSEan only goods
   * with an EAN, and the filters (null = none): code and EAN prefixes, a part of the name, the brand
   * and the promotion. Returns the chosen goods code (its EAN with vratitEan), null when cancelled.
   */
  public static String runModal(TngConnection con, String title, boolean lenSCenou, boolean lenAkcie, boolean lenSEan, String censkup, Date datum,
                                String filterKod, String filterNazov, String filterEan, String filterZnacka, String filterAkcia, String tovskup, boolean vratitEan)
  {
    try
    {
      PanelCennikSelect p = new PanelCennikSelect();
      p.setTitle(title);
      p.vratitEan = vratitEan;
      p.loadRows(con, lenSCenou, lenAkcie, lenSEan, censkup, datum, filterKod, filterNazov, filterEan, filterZnacka, filterAkcia, tovskup);
      p.jTable.refreshAndFirstRow();

      if (!WindowDialog.runModal(p, 19))
        return null;
      return p.result;
    }
    catch (Throwable e)
    {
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
        return rows.size();
      }

      @Override
      protected void getRowValues(TngTableRow r)
      {
        System.arraycopy(rows.get(r.getInternalRow()), 0, r.values, 0, COLUMNS);
      }
    };
    tm.setColumns(c);
    jTable.setModel(tm);
  }

  private void loadRows(TngConnection con, boolean lenSCenou, boolean lenAkcie, boolean lenSEan, String censkup, Date datum,
                        String filterKod, String filterNazov, String filterEan, String filterZnacka, String filterAkcia, String tovskup) throws Exception
  {
    StringBuilder sql = new StringBuilder("SELECT xx FROM tovary T WHERE 1=1");
    List<String> params = new ArrayList<>();
    addFilter(sql, params, " AND tovskup=?", tovskup);
    addFilter(sql, params, " AND znacka=?", filterZnacka);
    addFilter(sql, params, " AND xx LIKE ?", (filterKod == null) ? null : filterKod + "%");
    addFilter(sql, params, " AND UPPER(nazov) LIKE ?", (filterNazov == null) ? null : "%" + filterNazov.toUpperCase() + "%");
    addFilter(sql, params, " AND EXISTS(SELECT 1 FROM tovbarcode B WHERE B.kod=T.xx AND B.barcode LIKE ?)", (filterEan == null) ? null : filterEan + "%");
    sql.append(" ORDER BY nazov,xx");

    List<String> kody = new ArrayList<>();
    PreparedStatement st = null;
    try
    {
      st = con.prepareStatement(sql.toString());
      for (int i = 0; i < params.size(); i++)
        st.setString(i + 1, params.get(i));
      ResultSet rs = con.executeQuery(st);
      while (rs.next())
        kody.add(rs.getString(1));
    }
    finally
    {
      con.close(st);
    }

    // Each price comes from VoucherTovar.findCena, so the list shows the price a sale would use.
    for (String kod : kody)
    {
      VoucherTovar t = new VoucherTovar();
      t.load(con, kod);
      VoucherCena cena = t.findCena(con, censkup, datum, filterAkcia, null);
      if ((lenSCenou || lenAkcie || filterAkcia != null) && cena == null)
        continue;
      if (lenAkcie && cena.akcia == null)
        continue;
      if (lenSEan && TngUtilities.isEmpty(t.ean))
        continue;

      rows.add(new Object[] {t.kod, t.nazov, t.ean, (cena == null) ? null : cena.cenaSdph, (cena == null) ? null : cena.akcia});
    }
  }

  private static void addFilter(StringBuilder sql, List<String> params, String condition, String value)
  {
    if (value == null)
      return;
    sql.append(condition);
    params.add(value);
  }

  @Override
  public boolean doSave() throws Exception
  {
    int r = jTable.getSelectedRow();
    if (r < 0)
      return TngSwing.msgNovalid(Nat.x("Vyberte položku cenníka"), jTable);

    Object[] row = rows.get(r);
    result = (String) row[vratitEan ? IDX_EAN : IDX_KOD];
    return true;
  }
}
