/*
 * Builds a voucher of mobile top-up items in a modal dialog. Items arrive as a typed barcode, a
 * scanner code via codeReaded, or a price-list pick. Each one passes the checks in insertPhone and
 * then addMobile, which reserves the amount on the payment terminal before the item joins the
 * voucher with the terminal's authorization code. The table model reads its rows straight from the
 * voucher, so every change is followed by updateSuma and a table refresh. Delete reverts the
 * reservation on the terminal first; OK prepares the voucher and passes it to PanelMobileUloz, and
 * Cancel calls TerminalUtilities.unrealize or endSession.
 */
package kasa.panel.terminal;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;

import javax.swing.JTable;
import javax.swing.SwingConstants;

import kasa.BarcodeItem;
import kasa.DisplayUtilities;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.TerminalUtilities;
import kasa.Voucher;
import kasa.VoucherCena;
import kasa.VoucherItem;
import kasa.VoucherTovar;
import kasa.WindowDialog;
import kasa.device.Readers;
import kasa.device.ReadersListener;
import kasa.device.TerminalResultMobile;
import kasa.library.Nat;
import kasa.library.TngColumn;
import kasa.library.TngUtilities;
import kasa.panel.table.PanelCennikSelect;
import kasa.swing.Icons;
import kasa.swing.KeyListenerPressed;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.button.ToolsButtonDefault;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngScrollPane;
import kasa.swing.component.TngTextField;
import kasa.swing.table.TngTable;
import kasa.swing.table.TngTableModel;
import kasa.swing.table.TngTableRow;
import kasa.swing.table.TngVisualizerCena;

public class PanelMobile extends TngPanel implements ReadersListener
{
  /**
   * Indexes into both the TngColumn array and each row's values array; they must match the order
   * used in initTableModel, and COLUMNS must stay one more than the highest index.
   */
  private static final int
    IDX_KOD = 0,
    IDX_NAZOV = 1,
    IDX_CENA = 2,
    IDX_POZNAMKA = 3;

  private static final int COLUMNS = 4;

  private final GridBagLayout gridBagLayout1 = new GridBagLayout();

  private final TngLabel jLabelSuma = new TngLabel();
  private final TngLabel jSuma = new TngLabel();

  private final TngLabel jLabelBarcode = new TngLabel();
  private final TngTextField jBarcode = new TngTextField();
  private final ToolsButtonDefault jAdd = new ToolsButtonDefault();
  private final ToolsButtonDefault jCennik = new ToolsButtonDefault();
  private final ToolsButtonDefault jDelete = new ToolsButtonDefault();

  private final TngTable jTable = new TngTable();
  private final TngScrollPane jScrollPane = new TngScrollPane();

  /**
   * The only source of table rows and of the total; a table row index is used directly as a
   * voucher index, both by the model and by jDelete_actionPerformed.
   */
  private final Voucher voucher = new Voucher();

  public PanelMobile() throws Exception
  {
    jbInit();
  }

  /**
   * Returns false without opening the dialog when TerminalUtilities.isMobilePossible refuses;
   * otherwise it returns the dialog result. Any exception is shown and counts as false, and
   * DisplayUtilities.idle runs on every path because of the finally block.
   */
  public static boolean runModal()
  {
    try
    {
      if (!TerminalUtilities.isMobilePossible())
        return false;

      PanelMobile p = new PanelMobile();
      // The voucher must be reset, and the total and table filled, before the dialog is shown.
      p.setData();
      return WindowDialog.runModal(p, WindowDialog.BUTTON_OK | WindowDialog.BUTTON_CANCEL | WindowDialog.ENTER_OK);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
      return false;
    }
    finally
    {
      DisplayUtilities.idle();
    }
  }

  private void jbInit() throws Exception
  {
    this.setLayout(gridBagLayout1);
    this.setSize(new Dimension(600, 346));
    this.setTitle(Nat.x("Dobitie mobilu"));

    jLabelSuma.setText(Nat.x("SPOLU"));
    jLabelSuma.changeFontRelative(Font.BOLD,2.9f);
    jSuma.changeFontRelative(Font.BOLD,2.9f);
    // This sample text only sizes the label; setData replaces it with the real total before
    // display.
    jSuma.setText(Nat.nox("9999,99"));

    jLabelBarcode.setText(Nat.x("Čiarový kód"));

    jScrollPane.getViewport().add(jTable, null);
    
    this.add(jLabelSuma, new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,10),0,0));
    // The total spans grid columns 1 to 4, with 40 pixels of extra width padding.
    this.add(jSuma, new GridBagConstraints(1, 0, 4, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 40, 0));

    this.add(jLabelBarcode, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 10), 0, 0));
    this.add(jBarcode, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 10), 0, 0));
    this.add(jAdd, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 3, 0), 0, 0));
    this.add(jCennik, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 3, 0), 0, 0));
    this.add(jDelete, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 3, 0), 0, 0));

    // The table spans all five grid columns and takes all spare space in both directions.
    this.add(jScrollPane, new GridBagConstraints(0, 2, 5, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    jBarcode.setColumns(20);
    jBarcode.suppressActionOnLostFocus();
    // Enter fires the action listener (insertBarcode) and keeps focus in the field, so several
    // codes can be entered in a row. Key presses are also forwarded to the table, so table keys
    // work while the field has focus.
    jBarcode.enterNotTransferFocus();
    jBarcode.addActionListener(e -> jBarcode_actionPerformed());
    jBarcode.addKeyListener(new KeyListenerPressed((KeyEvent e) -> jTable.listenerKeyPressed(e)));

    jAdd.setIcon(Icons.getIcon("add.png"));
    // Only the hint text is set here; no hit key is bound, unlike jCennik and jDelete.
    jAdd.setHitKeyText("Enter");
    jAdd.setHorizontalAlignment(SwingConstants.CENTER);
    jAdd.addActionListener(e -> jAdd_actionPerformed());

    jCennik.setIcon(Icons.getIcon("filter.png"));
    jCennik.setHitKey(KeyEvent.VK_F5);
    jCennik.setHorizontalAlignment(SwingConstants.CENTER);
    jCennik.addActionListener(e -> jCennik_actionPerformed());

    jDelete.setIcon(Icons.getIcon("delete.png"));
    jDelete.setHitKey(KeyEvent.VK_F8);
    jDelete.setHorizontalAlignment(SwingConstants.CENTER);
    jDelete.addActionListener(e -> jDelete_actionPerformed());

    jTable.setRowMarkable(false);
    jTable.setSettingName(this);
    jTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

    initTableModel();
  }

  private void initTableModel()  throws Exception
  {
    TngColumn[] c = new TngColumn[COLUMNS];
    c[IDX_KOD] = new TngColumn(Nat.x("Kód"),"kod").setFixedWidth(110);  // IDX_KOD
    c[IDX_NAZOV] = new TngColumn(Nat.x("Názov"), "nazov"); // IDX_NAZOV
    c[IDX_CENA] = new TngColumn(Nat.x("Cena"), "cena", new TngVisualizerCena()).setFixedWidth(90); // IDX_CENA
    c[IDX_POZNAMKA] = new TngColumn(Nat.x("Poznámka"), "poznamka");// IDX_POZNAMKA

    // The row count is voucher.count(), and each row is read live from the voucher item. The note
    // column shows vyrcislo, which addMobile fills with the authorization code in the form
    // {AC:code}.
    TngTableModel tm = new TngTableModel()
    {
      @Override
      protected int prepareData()  throws Exception
      {
        return voucher.count();
      }

      @Override
      protected void getRowValues(TngTableRow r)
      {
        VoucherItem vi = voucher.get(r.getInternalRow());

        r.values[IDX_KOD] = vi.tovar.kod;
        r.values[IDX_NAZOV] = vi.tovar.nazov;
        r.values[IDX_CENA] = vi.suma;
        r.values[IDX_POZNAMKA] = vi.vyrcislo;
      }
    };
    tm.setColumns(c);

    jTable.setModel(tm);
  }

  /**
   * A scanned barcode first clears the field, so any half-typed text is dropped, and then takes
   * the same path as a typed one. Non-barcode codes are only reported as unused.
   */
  @Override
  public void codeReaded(String code, boolean isBarcode)
  {
    if (isBarcode)
    {
      jBarcode.setEmpty();
      insertBarcode(code);
    }
    else
    {
      Readers.showMsgUnusedCode(code);
    }
  }

  private void jBarcode_actionPerformed()
  {
    insertBarcode(jBarcode.getText());
  }

  private void jAdd_actionPerformed()
  {
    insertBarcode(jBarcode.getText());
  }

  /**
   * The pick is limited to the tovskupMobile group, the voucher's censkup and its accounting date.
   * A null code means the pick was cancelled. A chosen code skips barcode lookup and goes straight
   * to insertPhone.
   */
  private void jCennik_actionPerformed()
  {
    String tovskup = KasaShare.config.tovskupMobile;
    String kod = PanelCennikSelect.runModal(KasaShare.connectionLocal, Nat.x("Výber služby dobitia mobilu"), true, false, false, voucher.censkup,  voucher.getDateUct(), null,null,null,null,null,tovskup,false);
    if (kod == null)
      return;
    insertPhone(kod);
  }

  private boolean insertBarcode(String barcode)
  {
    try
    {
      // Empty input is rejected with a message before any lookup.
      if (barcode.isEmpty())
        return TngSwing.msgNovalid(Nat.x("Zadajte čiarový kód"));

      BarcodeItem b = KasaUtilities.findBarcode(barcode,voucher);
      // No item is added when findBarcode finds nothing for the code.
      if (b == null)
        return false;
      
      return insertPhone(b.getTovar());
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
      return false;
    }
    finally
    {
      // The field is emptied and focus returns to it after every attempt, successful or not,
      // ready for the next scan.
      jBarcode.setEmpty();
      jBarcode.requestFocusInWindow();
    }
  }
  
  /**
   * Checks run in this order: the item loads, it is marked for mobile top-up, it has an ean, and
   * it has a price in the voucher's censkup on the accounting date. The first check that fails
   * shows a warning and returns that warning's result. After a successful addMobile, or an
   * exception, the method returns false.
   */
  private boolean insertPhone(String kod)
  {
    try
    {
      VoucherTovar t = new VoucherTovar();
      if (!t.load(KasaShare.connectionLocal,kod))
        return TngSwing.msgWarning(Nat.x("Položka %1 neexistuje",kod));
      
      if (!t.isMobile())
        return TngSwing.msgWarning(Nat.x("Položka %1 nie je určená pre dobitie mobilu",kod));

      if (TngUtilities.isEmpty(t.ean))
        return TngSwing.msgWarning(Nat.x("Položka %1 nemá zadaný čiarový kód pre dobitie mobilu",kod));

      // The price is looked up by the voucher's censkup and accounting date, which are the same
      // keys jCennik_actionPerformed uses.
      VoucherCena cena = t.findCena(KasaShare.connectionLocal, voucher.censkup, voucher.getDateUct(), null, null);
      if (cena == null)
        return TngSwing.msgWarning(Nat.x("Položka %1 nemá cenu v cenovej skupine %2",kod,voucher.censkup));
      
      addMobile(t,cena);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
    return false;
  }

  /**
   * Nothing is added unless reserveMobile succeeds for the item's ean. A price mismatch only
   * warns: with a list price of 10,00 and a terminal amount of 10,50, the warning is shown and the
   * item is still priced at 10,00 from the price list.
   */
  private void addMobile(VoucherTovar t, VoucherCena cena)
  {
    TerminalResultMobile res = new TerminalResultMobile();

    if (!TerminalUtilities.reserveMobile(t.ean, res))
      return;

    if (res.amount.compareTo(cena.cenaSdph) != 0)
      TngSwing.msgWarning(Nat.x("Položka %1 má cenu v cenníku %2, ale platobný terminál vrátil cenu %3",
              t.toString(), TngUtilities.numberToString(cena.cenaSdph), TngUtilities.numberToString(res.amount)));

    // Quantity is always one. The authorization code is stored wrapped as {AC:code}, and
    // jDelete_actionPerformed reads it back through getAuthCodeForMobileAbon to revert the
    // reservation.
    VoucherItem vi = new VoucherItem(t, BigDecimal.ONE, cena.censkup);
    vi.setCenaForMobileAbon(cena.cenaSdph, cena.sadzbaDph);
    vi.vyrcislo = "{AC:" + res.authCode + "}";
    
    voucher.add(vi);

    // Updates the customer display with the new voucher state and the added item.
    DisplayUtilities.monitorVoucher(voucher);
    DisplayUtilities.displayItem(vi,false);

    updateSuma();
    // Moves the selection to the newly appended item at the end.
    jTable.refreshAndLastRow();
  }

  /**
   * The selected row is used directly as the voucher index. The item leaves the voucher only after
   * the user confirms and revertMobile succeeds, so the voucher and the terminal stay in step. An
   * item without an authorization code cannot be reverted and stays.
   */
  private void jDelete_actionPerformed()
  {
    int r = jTable.getSelectedRow();
    if (r < 0)
      return;

    VoucherItem vi = voucher.get(r);

    String authCode = vi.getAuthCodeForMobileAbon();
    if (authCode == null)
    {
      TngSwing.msgError(Nat.x("Položka %1 nemá autorizačný kód",vi.tovar));
      return;
    }

    if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte zrušiť položku %1?",vi.tovar)))
      return;

    if (!TerminalUtilities.revertMobile(vi.tovar.ean,authCode))
      return;

    voucher.remove(vi);

    updateSuma();

    jTable.refreshDataOnly();
    // Selecting the same index after removal highlights the item that followed the deleted one.
    jTable.setRow(r);
  }

  private void setData()
  {
    voucher.newVoucher();
    updateSuma();
    jTable.refreshAndFirstRow();
  }

  private void updateSuma()
  {
    BigDecimal suma = voucher.calcSuma();
    jSuma.setText(TngUtilities.numberToString(suma));
  }

  @Override
  public boolean doCancel() throws Exception
  {
    // When terminal work is pending, confirmation is asked only if items exist. Declining keeps
    // the dialog open; otherwise unrealize runs. With nothing pending, the terminal session is
    // just ended.
    if (TerminalUtilities.needRealize())
    {
      if ((voucher.count() > 0) && !TngSwing.msgAsk(Nat.x("Naozaj si želáte zrušiť rozpracované položky dobitia mobilu?")))
        return false;

      TerminalUtilities.unrealize();
    }
    else
    {
      TerminalUtilities.endSession();
    }

    return true;
  }

  @Override
  public boolean doSave() throws Exception
  {
    // Text left in the field is handled like Enter. The dialog stays open (false) so the added
    // item can be seen before pressing OK again.
    if (!jBarcode.isEmpty())
    {
      insertBarcode(jBarcode.getText());
      return false;
    }

    // An empty voucher is refused, and the message targets the barcode field.
    if (voucher.count() == 0)
      return TngSwing.msgNovalid(Nat.x("Načítajte čiarový kód položky dobitia mobilu"), jBarcode);

    // Prepares the voucher for saving: cleared, switched to document type K with every item
    // recalculated, given the mobile note, a fresh total and a new variable symbol.
    voucher.clearBeforeSave();
    voucher.changeTypDokladuAndRecalcAll('K');
    voucher.poznamka = Voucher.getPoznamkaForMobileAbon(false);
    voucher.suma = voucher.calcSuma();
    voucher.createNewVs();

    DisplayUtilities.monitorVoucher(voucher);

    // If saving fails or is cancelled, the display is refreshed and this dialog stays open with
    // its items.
    if (!PanelMobileUloz.runModalNew(voucher))
    {
      DisplayUtilities.monitorVoucher(voucher);
      return false;
    }

    return true;
  }
}
