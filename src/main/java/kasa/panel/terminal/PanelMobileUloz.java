/*
 * Runs the modal dialog that finishes a mobile top-up voucher. It shows the total and a payments
 * panel, and on confirmation it runs these steps in order: copy payments into the voucher, store
 * terminal documents, save the voucher, confirm the top-up with the terminal, fiscalize the cash
 * movement and export. Each step sets a flag and skips itself once done, so pressing OK again
 * after a failure resumes at the step that failed. A voucher that already has a nonzero cdok opens
 * in the dodatocne mode, where only fiscalization and export run.
 */
package kasa.panel.terminal;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.PreparedStatement;

import javax.swing.JLabel;
import javax.swing.JPanel;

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

public class PanelMobileUloz extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final GridBagLayout gridBagLayout2 = new GridBagLayout();
  private final JPanel jPanelButtons = new JPanel();
  private final PanelPlatby panelPlatby = new PanelPlatby();
  private final TngLabel jLabelSuma = new TngLabel();
  /**
   * Shared by realize and fiskalize: if resolveRealizeError reports the voucher as fiscalized,
   * fiskalize returns at once.
   */
  private final FiskalDocResult fiskalResult = new FiskalDocResult();

  private Voucher voucher;
  /**
   * Becomes true when the voucher is stored, either before the dialog opened or in save;
   * runModalNew returns it.
   */
  private boolean saved;
  private boolean acquittanced;
  private boolean realized;
  /**
   * Becomes true only when fiscal data or the realization note were committed to the database;
   * runModalDodatocne returns it.
   */
  private boolean modified;
  /**
   * True when the voucher was already saved on entry, so doSave skips payments, saving and
   * realization and doCancel asks no question.
   */
  private boolean dodatocne;

  public PanelMobileUloz() throws Exception
  {
    jbInit();
  }


  /**
   * Returns true when the voucher ends up stored, even if fiscalization failed afterwards; any
   * exception is shown and gives false.
   */
  public static boolean runModalNew(Voucher voucher)
  {
    try
    {
      PanelMobileUloz panel = new PanelMobileUloz();
      panel.setData(voucher);
      WindowDialog.runModal(panel, WindowDialog.BUTTON_OK | WindowDialog.BUTTON_CANCEL | WindowDialog.ENTER_OK);
      return panel.saved;
    }
    catch (Throwable ex)
    {
      TngSwing.exceptionShow(ex);
      return false;
    }
  }


  /**
   * Has no ENTER_OK, so Enter does not confirm; the result tells the caller whether anything in
   * the database changed.
   */
  public static boolean runModalDodatocne(Voucher voucher)
  {
    try
    {
      PanelMobileUloz panel = new PanelMobileUloz();
      panel.setData(voucher);
      WindowDialog.runModal(panel, WindowDialog.BUTTON_OK | WindowDialog.BUTTON_CANCEL);
      return panel.modified;
    }
    catch (Throwable ex)
    {
      TngSwing.exceptionShow(ex);
      return false;
    }
  }


  private void jbInit() throws Exception
  {
    this.setLayout(gridBagLayout1);
    this.setSize(new Dimension(774, 403));
    this.setTitle(Nat.x("Ukončenie dobitia mobilov"));
    this.jLabelSuma.setText(Nat.nox("SPOLU 999999,99"));
    this.jLabelSuma.setHorizontalAlignment(JLabel.LEFT);
    this.panelPlatby.initialize(null, true, false, true);
    jPanelButtons.setOpaque(false);
    jPanelButtons.setLayout(gridBagLayout2);

    this.add(jLabelSuma, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
    this.add(panelPlatby, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
    this.add(jPanelButtons, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(16, 0, 0, 0), 0, 0));

    jLabelSuma.changeFontRelative(Font.BOLD, 2.9f);

    setOptimalHeight();
  }


  private void setData(Voucher vou)
  {
    voucher = vou;

    // A nonzero cdok marks a stored voucher, so every step flag starts true and doSave goes
    // straight to fiskalize.
    saved = voucher.cdok != 0;
    dodatocne = saved;
    acquittanced = saved;
    realized = saved;
    modified = false;

    // Stored vouchers take their payments from the voucher and get frozen; new ones only get the
    // amount due.
    if (saved)
    {
      setTitle(Voucher.DODATOCNE_OPERATION_NAME);
      panelPlatby.setUhradaAndPlatbyByVoucher(voucher);
      afterSaved();
      fiskalResult.canExists = true;
    }
    else
    {
      panelPlatby.setUhrada(voucher.suma);
    }

    panelPlatby.setVs(voucher.faktvs);
    jLabelSuma.setText(Nat.x("SPOLU") + "  " + TngUtilities.price(voucher.suma));
  }


  public boolean doCancel() throws Exception
  {
    // Asks only when the voucher was saved during this dialog, for example when a later step of
    // doSave threw before fiscalization finished.
    if (saved && !dodatocne)
    {
      return TngSwing.msgAsk(Nat.x("Doklad bol uložený, ale nebol vytlačený. Naozaj si želáte pokračovať bez vytlačenia dokladu?"));
    }

    return true;
  }


  public boolean doSave() throws Exception
  {
    if (!dodatocne)
    {
      // If the payments can't be copied into the voucher, nothing is stored and doSave returns
      // false.
      if (!panelPlatby.setPlatbyToVoucher(voucher, null))
        return false;

      // Realization runs after save, so updateRealized can write into the stored header row.
      saveAcquittance();
      save();    // ak sa nepodari fiskalizovat, tak potvrdenka zostane ulozena
      realize();
    }

    fiskalize();
    voucher.exportAfterSave();

    return true;
  }


  private void save() throws Exception
  {
    if (saved)
      return;

    voucher.setNewHeaderBeforeSave(KasaShare.connectionLocal);
    voucher.vystup = "PRINTER";
    voucher.saveAndCommit(KasaShare.connectionLocal);
    saved = true;

    afterSaved();
  }

 
  /**
   * Freezes the payments once the voucher is stored, so the saved payments can't be edited.
   */
  private void afterSaved()
  {
    panelPlatby.freezePlatby();
  }


  private void saveAcquittance()
  {
    if (acquittanced)
      return;

    TerminalUtilities.saveDocumentsAvas();
    acquittanced = true;
  }


  private void realize()
  {
    if (realized)
      return;

    // On success the header note is updated. On failure, whatever resolveRealizeError returns goes
    // into fiskalResult.fiskalized. The realized flag is set either way, so this step is never
    // retried.
    if (TerminalUtilities.realize())
      updateRealized();
    else
      fiskalResult.fiskalized = TerminalUtilities.resolveRealizeError(voucher, "MOBILE", Nat.x("Neúspešné potvrdenie dobitia mobilov"), getAuthCodes());

    realized = true;
  }


  private void fiskalize() throws Exception
  {
    if (fiskalResult.fiskalized)
      return;

    // Builds the fiscal text: a count line, two lines per item, then a variable-symbol line. For
    // example, 2 items give 1 + 4 + 1 = 6 lines.
    StringBuilder info = new StringBuilder();
    int count = voucher.count();
    info.append(Nat.x("Dobitie mobilu, počet: %1", count));
    info.append('\n');

    for (int i=0; i<count; i++)
    {
      addInfo(voucher.get(i), info);
    }

    info.append(Nat.x("Variabilný symbol: %1", voucher.faktvs));

    FiskalUtilities.fiskalizeCashInOut(voucher, info.toString(), fiskalResult);

    // If fiscalization fails, nothing is written and modified stays unchanged, but doSave still
    // exports the voucher.
    if (!fiskalResult.fiskalized)
      return;

    voucher.vystup = "PRINTER";
    voucher.saveFiscalDataAndCommit(KasaShare.connectionLocal, fiskalResult);
    modified = true;
  }


  /**
   * Uses the product name, or falls back to a text with the product code when the name is empty,
   * then adds the item's authorization code on its own line.
   */
  private void addInfo(VoucherItem ii, StringBuilder info)
  {
    String text;
    String nazov = ii.tovar.nazov;

    if (TngUtilities.isEmpty(nazov))
      text = Nat.x("Dobitie mobilu %1", ii.tovar.kod);
    else
      text = nazov;

    info.append(text);
    info.append('\n');

    String ac = ii.getAuthCodeForMobileAbon();
    info.append(Nat.x("Autorizačný kód: %1", ac));
    info.append('\n');
  }


  /**
   * Writes the confirmed note only into the poznamka column of the header row whose xx matches.
   * The in-memory note changes even if the update fails. On failure the error is shown, logged and
   * followed by a warning, and realize ignores the returned flag.
   */
  private boolean updateRealized()
  {
    voucher.poznamka = Voucher.getPoznamkaForMobileAbon(true);
    TngConnection con = KasaShare.connectionLocal;
    PreparedStatement ps = null;
    boolean ok = false;

    try
    {
      ps = con.prepareStatement("UPDATE pckasadokh SET poznamka=? WHERE xx=?");
      ps.setString(1, voucher.poznamka);
      ps.setString(2, voucher.xx);
      con.executeUpdate(ps);
      con.commit();
      ok = true;
      modified = true;
    }
    catch (Throwable ex)
    {
      TngSwing.exceptionShow(ex);
    }

    // Closes the statement on both the success and the failure path.
    con.close(ps);

    if (!ok)
    {
      TngUtilities.errorLog(Nat.nox("Nebola zapísaná informácia o potvrdení dobitia mobilov v doklade %1", voucher.xx));
      TngSwing.msgWarning(Nat.x("Dobitie mobilu prebehlo úspešne, ale do dokladu sa nepodarilo zapísať informáciu o potvrdení"));
    }

    return ok;
  }


  /**
   * Joins the non-null authorization codes with commas. For example, codes A1, null and B2 give
   * "A1,B2"; with no codes the result is an empty string.
   */
  private String getAuthCodes()
  {
    StringBuilder sb = new StringBuilder();
    
    for (int i=0; i<voucher.count(); i++)
    {
      VoucherItem ii = voucher.get(i);
      String ac = ii.getAuthCodeForMobileAbon();

      if (ac != null)
      {
        if (sb.length() > 0)
          sb.append(',');

        sb.append(ac);
      }
    }

    return sb.toString();
  }
}
