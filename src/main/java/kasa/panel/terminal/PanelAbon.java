/*
 * Runs a modal dialog for selling Aircash Abon coupons. Codes arrive from a reader, from the
 * barcode field or from a price-list picker, and each one passes checks in insertBarcode and
 * insertAbon. addAbon then reserves the coupon on the payment terminal and adds it as one voucher
 * line. Delete reverts the reservation on the terminal before it removes the line. Cancel
 * unrealizes or ends the terminal session, and OK prepares the voucher and hands it to
 * PanelAbonUloz for payment, saving and fiscalization.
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
import kasa.device.TerminalResultAbon;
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

public class PanelAbon extends TngPanel implements ReadersListener
{
  private static final int IDX_KOD=0;
  private static final int IDX_NAZOV=1;
  private static final int IDX_CENA=2;
  private static final int IDX_POZNAMKA=3;
  /**
   * Used both as the table's column count and as a grid span: jSuma spans 4 cells (x 1..4) and the
   * table spans COLUMNS+1 = 5 cells (x 0..4), matching the five controls in the barcode row.
   */
  private static final int COLUMNS=4;
  
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelSuma = new TngLabel(); 
  private final TngLabel jSuma = new TngLabel();
  private final TngLabel jLabelBarcode = new TngLabel(); 
  private final TngTextField jBarcode = new TngTextField();
  private final ToolsButtonDefault jAdd = new ToolsButtonDefault();
  private final ToolsButtonDefault jCennik = new ToolsButtonDefault();
  private final ToolsButtonDefault jDelete = new ToolsButtonDefault();
  private final TngTable jTable=new TngTable();
  private final TngScrollPane jScrollPane=new TngScrollPane();

  /**
   * Holds the coupon lines of the current sale; the table model, the sum label and the save step
   * all read this single instance.
   */
  private final Voucher voucher=new Voucher();


  public PanelAbon() throws Exception
  {
    jbInit();
  }


  /**
   *  Overi moznost aircash.
   *  Ak je mozny, tak vytvori a zobrazi modalne okno.
   *  @return true ak sa udaje vyplnili a ulozili
   */
  static public boolean runModal()
  {
    try
    {
      // Nothing is built or shown when the terminal reports that Abon sales are not possible.
      if (!TerminalUtilities.isAbonPossible()) return false;

      PanelAbon p = new PanelAbon();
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
      // Resets the customer display on every exit path, including the early false return and
      // exceptions.
      DisplayUtilities.idle();
    }
  }


  private void jbInit() throws Exception
  {
    this.setLayout(gridBagLayout1);
    this.setSize(new Dimension(600, 346));
    this.setTitle(Nat.x("Predaj kupónu Aircash Abon"));
    
    jLabelSuma.setText(Nat.x("SPOLU"));
    jLabelSuma.changeFontRelative(Font.BOLD, 2.9f);
    jSuma.changeFontRelative(Font.BOLD, 2.9f);
    jSuma.setText(Nat.nox("9999,99"));
    jLabelBarcode.setText(Nat.x("Čiarový kód"));
    jScrollPane.getViewport().add(jTable, null);
    
    this.add(jLabelSuma, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    this.add(jSuma, new GridBagConstraints(1, 0, COLUMNS, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 40, 0));
    this.add(jLabelBarcode, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 10), 0, 0));
    this.add(jBarcode, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 10), 0, 0));
    this.add(jAdd, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 3, 0), 0, 0));
    this.add(jCennik, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 3, 0), 0, 0));
    this.add(jDelete, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 3, 0), 0, 0));
    this.add(jScrollPane, new GridBagConstraints(0, 2, COLUMNS+1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    
    jBarcode.setColumns(20);
    // The field does not fire its action on focus loss, and Enter stays in the field, so a scanned
    // code is inserted only once, by the action listener.
    jBarcode.suppressActionOnLostFocus();
    jBarcode.enterNotTransferFocus();
    jBarcode.addActionListener(e -> jBarcode_actionPerformed());
    // Key presses in the barcode field are forwarded to the table, so the rows can be navigated
    // without leaving the field.
    jBarcode.addKeyListener(new KeyListenerPressed(jTable::listenerKeyPressed));
    jAdd.setIcon(Icons.getIcon("add.png"));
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


  private void initTableModel() throws Exception
  {
    TngColumn[] c=new TngColumn[COLUMNS];
    c[IDX_KOD]=new TngColumn(Nat.x("Kód"), "kod").setFixedWidth(110);
    c[IDX_NAZOV]=new TngColumn(Nat.x("Názov"), "nazov");
    c[IDX_CENA]=new TngColumn(Nat.x("Cena"), "cena", new TngVisualizerCena()).setFixedWidth(90);
    c[IDX_POZNAMKA]=new TngColumn(Nat.x("Poznámka"), "poznamka");

    TngTableModel tm=new TngTableModel()
    {
      @Override
      protected int prepareData() throws Exception
      {
        // The row count comes straight from the voucher, so each refresh call reflects the current
        // voucher lines.
        return voucher.count();
      }
      @Override
      protected void getRowValues(TngTableRow r)
      {
        VoucherItem vi=voucher.get(r.getInternalRow());
        r.values[IDX_KOD]=vi.tovar.kod;
        r.values[IDX_NAZOV]=vi.tovar.nazov;
        r.values[IDX_CENA]=vi.suma;
        // vyrcislo holds the "{AC:code}" string written by addAbon.
        r.values[IDX_POZNAMKA]=vi.vyrcislo;  //zobrazi sa autorizacny kod
      }
    };
    tm.setColumns(c);
    jTable.setModel(tm);
  }


  @Override
  public void codeReaded(String code, boolean isBarcode)
  {
    // Scanner input replaces whatever was typed in the field, and codes that are not barcodes are
    // only reported.
    if (isBarcode)
    {
      jBarcode.setEmpty();
      insertBarcode(code);
    }
    else Readers.showMsgUnusedCode(code);
  }


  private void jBarcode_actionPerformed()
  {
    insertBarcode(jBarcode.getText());
  }


  private void jAdd_actionPerformed()
  {
    insertBarcode(jBarcode.getText());
  }


  private void jCennik_actionPerformed()
  {
    // The picker is limited to the Abon goods group and to the voucher's price group and
    // accounting date; it yields null when nothing is chosen.
    String tovskup=VoucherTovar.ABON_TOVSKUP;
    String kod=PanelCennikSelect.runModal(KasaShare.connectionLocal,
            Nat.x("Výber Aircash Abon"), true, false, false, 
             voucher.censkup, voucher.getDateUct(),
            null, null, null, null, null, 
            tovskup, false);
    if (kod!=null) insertAbon(kod);
  }


  /**
   *  @return false, ak nenaslo polozku, je prazdna alebo je chybna
   */
  private boolean insertBarcode(String barcode)
  {
    try
    {
      if (barcode.isEmpty()) return TngSwing.msgNovalid(Nat.x("Zadajte čiarový kód"));
      // A null result ends insertion with no extra message here.
      BarcodeItem b=KasaUtilities.findBarcode(barcode, voucher);
      if (b==null) return false;
      // The barcode is resolved to an item code, and the full Abon checks run on that code.
      return insertAbon(b.getTovar());
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
      return false;
    }
    finally
    {
      // The barcode field is emptied and gets focus after success, failure and exceptions alike.
      jBarcode.setEmpty();
      jBarcode.requestFocusInWindow();
    }
  }


  /**
   *  Overi polozku a prida ju do dokladu.
   *  @return vysledok zobrazenej spravy pri chybe, inak false
   */
  private boolean insertAbon(String kod)
  {
    try
    {
      // The checks run in order: the item exists, it is an Abon item, it has an EAN (the terminal
      // reservation uses it) and it has a price in the voucher's price group on the accounting
      // date; the first failure shows a warning and stops.
      VoucherTovar t=new VoucherTovar();
      if (!t.load(KasaShare.connectionLocal, kod)) return TngSwing.msgWarning(Nat.x("Položka %1 neexistuje", kod));  
      if (!t.isAbon()) return TngSwing.msgWarning(Nat.x("Položka %1 nie je Aircash Abon", kod));  
      if (TngUtilities.isEmpty(t.ean)) return TngSwing.msgWarning(Nat.x("Položka %1 nemá zadaný čiarový kód Aircash Abon", kod));  
      VoucherCena cena=t.findCena(KasaShare.connectionLocal, voucher.censkup, voucher.getDateUct(), null, null);
      if (cena==null) return TngSwing.msgWarning(Nat.x("Položka %1 nemá cenu v cenovej skupine %2", kod, voucher.censkup));  
      addAbon(t, cena);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }   
    // Reached after a successful add as well, so the method returns false on success.
    return false;
  }


  private void addAbon(VoucherTovar t, VoucherCena cena)
  {
    TerminalResultAbon res=new TerminalResultAbon();
    // The coupon is reserved on the terminal using the item's EAN; if the reservation fails,
    // nothing is added.
    if (!TerminalUtilities.reserveAbon(t.ean, res)) return;
    // pozor, tu je cena s DPH
    if (res.amount.compareTo(cena.cenaSdph)!=0) TngSwing.msgWarning(Nat.x("Položka %1 má cenu v cenníku %2, ale platobný terminál vrátil cenu %3",
                                                                          t.toString(),
                                                                          TngUtilities.numberToString(cena.cenaSdph),
                                                                          TngUtilities.numberToString(res.amount) ));  
    // Each reservation becomes its own line with quantity 1, so buying the same coupon twice gives
    // two lines with separate authorization codes.
    VoucherItem vi=new VoucherItem(t, BigDecimal.ONE, cena.censkup);
    vi.setCenaForMobileAbon(cena.cenaSdph, cena.sadzbaDph);  
    // The terminal authorization code is stored in the line, for example authCode 123456 becomes
    // "{AC:123456}"; delete, printing and confirmation read it back from here.
    vi.vyrcislo="{AC:"+res.authCode+"}";
    voucher.add(vi);
    DisplayUtilities.monitorVoucher(voucher);
    DisplayUtilities.displayItem(vi, false);
    updateSuma();
    // Selects the new last row so the just-added coupon is visible.
    jTable.refreshAndLastRow();
  }


  private void jDelete_actionPerformed()
  {
    int r=jTable.getSelectedRow();
    // A negative index means no row is selected, so there is nothing to delete.
    if (r<0) return;
    VoucherItem vi=voucher.get(r);
    String authCode=vi.getAuthCodeForMobileAbon();  //moze byt null
    if (authCode==null)
    {
      TngSwing.msgError(Nat.x("Položka %1 nemá autorizačný kód", vi.tovar));
      return;
    }
    if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte zrušiť položku %1?", vi.tovar)))
    {
      return;
    }
    // The terminal reversal comes first; the line is removed only when the reversal succeeds, so
    // the voucher keeps every coupon the terminal still holds.
    if (!TerminalUtilities.revertAbon(vi.tovar.ean, authCode)) return;
    voucher.remove(vi);
    updateSuma();
    jTable.refreshDataOnly();
    // Reselects the same index, which now points at the following line.
    jTable.setRow(r);
  }


  private void setData()
  {
    // Starts an empty voucher whose price group and accounting date are then used by the item
    // lookups.
    voucher.newVoucher();
    updateSuma();
    jTable.refreshAndFirstRow();
  }


  private void updateSuma()
  {
    // The total is recomputed from all lines each time rather than adjusted incrementally.
    BigDecimal suma=voucher.calcSuma();
    jSuma.setText(TngUtilities.numberToString(suma));
  }


  /**
   *  Nastavi terminal do default stavu.
   */
  @Override
  public boolean doCancel() throws Exception
  {
    // The user is asked only when coupons are already pending; an empty voucher cancels without a
    // question.
    if (TerminalUtilities.needRealize())
    {
      if (voucher.count()>0
          && !TngSwing.msgAsk(Nat.x("Naozaj si želáte zrušiť rozpracované položky Aircash Abon?")))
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
    // Enter with text in the field inserts that code instead of saving, and false declines the
    // save.
    if (!jBarcode.isEmpty())  //ak je v riadku rozpisany tovar, tak vklada, nie saveuje
    {
      insertBarcode(jBarcode.getText());
      return false;
    }
    if (voucher.count()==0) return TngSwing.msgNovalid(Nat.x("Načítajte čiarový kód položky Aircash Abon"), jBarcode);

    voucher.clearBeforeSave();
    // The voucher type is switched to 'K' and prices are recalculated before the total is taken on
    // the next lines, so suma matches the recalculated lines.
    voucher.changeTypDokladuAndRecalcAll('K');     //zmeni typ dokladu a prepocita ceny
    voucher.poznamka=Voucher.getPoznamkaForMobileAbon(false);
    voucher.suma=voucher.calcSuma();
    voucher.createNewVs();
    DisplayUtilities.monitorVoucher(voucher);
    // Returns whether PanelAbonUloz saved the voucher; otherwise the customer display is shown the
    // voucher again.
    if (!PanelAbonUloz.runModalNew(voucher)) 
    {
      DisplayUtilities.monitorVoucher(voucher);
      return false;
    }
    return true;
  }

}
