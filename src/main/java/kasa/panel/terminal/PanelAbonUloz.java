/*
 * Completes an Aircash Abon sale, or reopens a voucher that was already saved. The steps are:
 * record payments, print the terminal receipt, save the voucher, confirm the sale on the terminal,
 * then fiscalize and export. Each step is guarded by a boolean flag, so pressing OK again after a
 * failure skips the steps already done and retries only the rest. runModalNew returns whether the
 * voucher got saved, and runModalDodatocne returns whether fiscal or confirmation data was written
 * afterwards. For an already saved voucher (cdok non-zero), every flag starts true and only
 * fiscalization and export run.
 */
package kasa.panel.terminal;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.PreparedStatement;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.TerminalUtilities;
import kasa.Voucher;
import kasa.VoucherItem;
import kasa.WindowDialog;
import kasa.device.FiskalDocResult;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.panel.PanelPlatby;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;

public class PanelAbonUloz extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final GridBagLayout gridBagLayout2 = new GridBagLayout();
  private final JPanel jPanelButtons = new JPanel();
  private final PanelPlatby panelPlatby = new PanelPlatby();
  private final TngLabel jLabelSuma = new TngLabel();

  private Voucher voucher;
  private boolean saved;            //true ak sa doklad uz ulozil
  private boolean acquittanced;     //true ak sa uz printer vysprintoval 
  private boolean realized;         //true ak sa uz terminal potvrdil 
  private boolean modified;         //true ak sa doklad dodatocne zmenil
  private boolean dodatocne;        //true ak sa vola na dodatocne vytlacenie terminalovej potvrdenky
  /**
   * Filled by fiscalization; realize may also set its fiskalized flag through error resolution,
   * which makes fiskalize skip.
   */
  private final FiskalDocResult fiskalResult = new FiskalDocResult();


  public PanelAbonUloz() throws Exception
  {
    jbInit();
  }


  /**
   *  Spusti modalne okno na ulozenie dokladu, printer, fiskal printer, ...
   *  @return true ak sa doklad ulozil
   */
  static public boolean runModalNew(Voucher voucher)
  {
    try
    {
      PanelAbonUloz p = new PanelAbonUloz();
      p.setData(voucher);
      WindowDialog.runModal(p, WindowDialog.BUTTON_OK | WindowDialog.BUTTON_CANCEL | WindowDialog.ENTER_OK);
      return p.saved;
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
      return false;
    }
  }


  /**
   *  Spusti modalne okno na dodatocne vytlacenie terminalovej potvrdenky.
   *  @return true ak sa doklad zmenil
   */
  static public boolean runModalDodatocne(Voucher voucher)
  {
    try
    {
      PanelAbonUloz p = new PanelAbonUloz();
      p.setData(voucher);
      WindowDialog.runModal(p, WindowDialog.BUTTON_OK | WindowDialog.BUTTON_CANCEL);
      return p.modified;
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
      return false;
    }
  }


  private void jbInit() throws Exception
  {
    this.setLayout(gridBagLayout1);
    this.setSize(new Dimension(774, 403));
    this.setTitle(Nat.x("Ukončenie predaja Aircash Abon"));
    
    jPanelButtons.setOpaque(false);
    jPanelButtons.setLayout(gridBagLayout2);
    
    this.add(jLabelSuma, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
    this.add(panelPlatby, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
    this.add(jPanelButtons, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(16, 0, 0, 0), 0, 0));
    
    jLabelSuma.setText(Nat.nox("SPOLU 999999,99"));
    jLabelSuma.setHorizontalAlignment(SwingConstants.LEFT);
    jLabelSuma.changeFontRelative(Font.BOLD, 2.9f);
    panelPlatby.initialize(null, true, false, true);
    this.setOptimalHeight();
  }


  private void setData(Voucher voucher)
  {
    this.voucher = voucher;
    // A non-zero cdok means the voucher is already in the database, so every earlier step is
    // treated as done.
    saved=voucher.cdok!=0;                //doklad uz je ulozeny
    dodatocne=saved;                      //ak saved, tak sa vola na dodatocne vytlacenie alebo spatnu evidenciu
    acquittanced=saved;                   //ak saved, tak sa vola na dodatocne vytlacenie alebo spatnu evidenciu
    realized=saved;                       //ak saved, tak sa vola na dodatocne vytlacenie alebo spatnu evidenciu
    modified=false;
    if (saved)
    {
      setTitle(Voucher.DODATOCNE_OPERATION_NAME);
      // The stored payments are loaded and then frozen by afterSaved, so they cannot be edited.
      panelPlatby.setUhradaAndPlatbyByVoucher(voucher);
      afterSaved();
      fiskalResult.canExists=true;
    }
    else panelPlatby.setUhrada(voucher.suma);
    panelPlatby.setVs(voucher.faktvs);
    jLabelSuma.setText(Nat.x("SPOLU")+"  "+TngUtilities.price(voucher.suma));
  }



  @Override
  public boolean doCancel() throws Exception
  {
    // Asks only for a voucher that was saved in this dialog without being completed; the reopen
    // mode cancels freely.
    if (saved && !dodatocne) 
      return TngSwing.msgAsk(Nat.x("Doklad bol uložený, ale nebol vytlačený. Naozaj si želáte pokračovať bez vytlačenia dokladu?"));
    return true;
  }


  @Override
  public boolean doSave() throws Exception
  {
    //Postupne zapise vsetky hodnoty, co sa podarilo. V pripade chyby sa neuzavrie okno, aby sa dali skusit dopisat.
    if (!dodatocne)
    {
      // Nothing is written while the payments cannot be transferred to the voucher.
      if (!panelPlatby.setPlatbyToVoucher(voucher, null)) return false;
      // The terminal receipt is printed before the database save; an exception from save leaves
      // acquittanced true, so a retry does not print it again.
      saveAcquittance();
      save();
      realize();          //robit az po ukonceni predosleho prikazu
    }
    // Runs in both modes, and fiskalize itself skips work already done.
    fiskalize();
    voucher.exportAfterSave();
    return true;
  }


  private void save() throws Exception
  {
    // Returning early here keeps a retried OK from inserting the voucher twice.
    if (saved) return;        //doklad uz bol ulozeny
    //priprava a zapis do DB
    voucher.setNewHeaderBeforeSave(KasaShare.connectionLocal);
    voucher.vystup="PRINTER";  //vypise na bezny printer
    voucher.saveAndCommit(KasaShare.connectionLocal);
    // Set only after saveAndCommit returns; an exception leaves it false, so the next OK retries
    // the save.
    saved=true;
    afterSaved();
  }


  /**
   *  Zmrazi platby po ulozeni dokladu.
   */
  private void afterSaved()
  {
    panelPlatby.freezePlatby();
  }


  /**
   *  Vytlaci terminalovu potvrdenku.
   */
  private void saveAcquittance()
  {
    if (acquittanced) return;
    TerminalUtilities.saveDocumentsAvas();
    // The flag is set once the call returns, so later attempts never print a second receipt.
    acquittanced=true;
  }


  private void realize()
  {
    if (realized) return;
    // On success the note in the saved header is rewritten to the confirmed text.
    if (TerminalUtilities.realize()) updateRealized();
    else
    {
      // When confirmation fails, the error handler gets the joined authorization codes, and its
      // result can mark the sale as fiscalized so fiskalize does nothing.
      fiskalResult.fiskalized=TerminalUtilities.resolveRealizeError(voucher, "ABON",
                                                                    Nat.x("Neúspešné potvrdenie predaja Aircash Abon"), getAuthCodes());
    }
    // Set on both branches, so the terminal confirmation is attempted only once per dialog.
    realized=true;
  }


  private void fiskalize() throws Exception
  {
    if (fiskalResult.fiskalized) return;
    StringBuilder info=new StringBuilder();
    int count=voucher.count();
    // The text holds a header with the count, two lines per coupon and the variable symbol; for
    // example, 2 coupons give 1 + 4 + 1 lines.
    info.append(Nat.x("Aircash Abon, počet: %1", count));
    info.append('\n');
    for (int i=0; i<count; i++) addInfo(voucher.get(i), info);
    info.append(Nat.x("Variabilný symbol: %1", voucher.faktvs));
    FiskalUtilities.fiskalizeCashInOut(voucher, info.toString(), fiskalResult);
    // Without a fiscal result, nothing is stored and modified stays unchanged.
    if (!fiskalResult.fiskalized) return;
    //Fiskalizovaval sa a aj vytlacil          
    voucher.vystup="PRINTER";  //vypise na bezny printer
    voucher.saveFiscalDataAndCommit(KasaShare.connectionLocal, fiskalResult);
    modified=true;
  }


  private void addInfo(VoucherItem vi, StringBuilder info)
  {
    String h=vi.tovar.nazov;
    // An empty item name falls back to the generic label with the item code.
    if (TngUtilities.isEmpty(h)) h=Nat.x("Aircash Abon %1", vi.tovar.kod);
    info.append(h);
    info.append('\n');
    String authCode=vi.getAuthCodeForMobileAbon();
    info.append(Nat.x("Autorizačný kód: %1", authCode));
    info.append('\n');
  }


  private boolean updateRealized()
  {
    voucher.poznamka=Voucher.getPoznamkaForMobileAbon(true);
    TngConnection connection=KasaShare.connectionLocal;
    String sql;
    PreparedStatement st=null;
    boolean ok=false;
    try
    {
      // Only the note column is updated, in the header row identified by the voucher's xx value.
      sql="UPDATE pckasadokh SET poznamka=? WHERE xx=?";
      st=connection.prepareStatement(sql);
      st.setString(1, voucher.poznamka);
      st.setString(2, voucher.xx);
      connection.executeUpdate(st);
      connection.commit();
      modified=true;
      ok=true;
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }

    // Reached on both success and failure, because exceptions are caught above.
    connection.close(st);
    if (!ok)
    {
      // On failure the event is logged and shown as a warning, but the sale itself is not undone.
      TngUtilities.errorLog(Nat.nox("Nebola zapísaná informácia o potvrdení predaja Aircash Abon v doklade %1", voucher.xx));
      TngSwing.msgWarning(Nat.x("Predaj Aircash Abon prebehlo úspešne, ale do dokladu sa nepodarilo zapísať informáciu o potvrdení"));
    }
    return ok;
  }


  private String getAuthCodes()
  {
    StringBuilder h=new StringBuilder();
    for (int i=0; i<voucher.count(); i++)
    {
      VoucherItem vi=voucher.get(i);
      String authCode=vi.getAuthCodeForMobileAbon();
      // Lines without an authorization code are skipped; for example, codes 111, none and 222 give
      // "111,222", and no codes give an empty string.
      if (authCode!=null) 
      {
        if (h.length()>0) h.append(',');
        h.append(authCode);
      }
    }
    return h.toString();
  }
  
  
}
