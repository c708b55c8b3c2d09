/*
 * Finishes a voucher for a single mobile top-up. The steps are: record payments, run the top-up on
 * the terminal, store the voucher, then fiscalize it and export it. Flags track progress: realized
 * (terminal done), saved (stored), dodatocne (opened on an already stored voucher, cdok not zero)
 * and modified (fiscal data stored in this dialog). realize, save and fiskalize each return early
 * once done, so another OK after a failure resumes at the step that failed. runModalNew reports
 * saved, while runModalDodatocne reports modified.
 */
package kasa.panel.terminal;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.TerminalUtilities;
import kasa.Voucher;
import kasa.VoucherItem;
import kasa.WindowDialog;
import kasa.device.FiskalDocResult;
import kasa.device.TerminalResultMobile;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.panel.PanelPlatby;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;

public class PanelMobileSoloUloz extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final GridBagLayout gridBagLayout2 = new GridBagLayout();

  private final JPanel jPanelButtons = new JPanel();
  private final PanelPlatby panelPlatby = new PanelPlatby();
  private final TngLabel jLabelSuma = new TngLabel();

  private Voucher voucher;

  private boolean saved;
  private boolean realized;
  private boolean modified;
  private boolean dodatocne;

  public PanelMobileSoloUloz() throws Exception
  {
    jbInit();
  }

  private void jbInit() throws Exception
  {
    this.setLayout(gridBagLayout1);
    this.setSize(new Dimension(774, 403));
    this.setTitle(Nat.x("Ukončenie dobitia mobilu"));

    jPanelButtons.setOpaque(false);
    jPanelButtons.setLayout(gridBagLayout2);

    this.add(jLabelSuma, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
    this.add(panelPlatby, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
    this.add(jPanelButtons, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(16, 0, 0, 0), 0, 0));

    jLabelSuma.setText(Nat.nox("SPOLU 999999,99"));
    jLabelSuma.setHorizontalAlignment(SwingConstants.LEFT);
    jLabelSuma.changeFontRelative(Font.BOLD, 2.9f);

    panelPlatby.initialize(null,true,false,true);

    setOptimalHeight();
  }

  /**
   * Kept across OK presses; its fiskalized flag stops a voucher from being fiscalized twice.
   */
  private final FiskalDocResult fiskalResult = new FiskalDocResult();

  private void setData(Voucher voucher)
  {
    this.voucher = voucher;

    // A stored voucher counts as saved, realized and dodatocne. Its payments are loaded from it
    // and frozen, and only then is fiskalResult.canExists set.
    saved = (voucher.cdok != 0);
    dodatocne = saved;
    realized = saved;
    modified = false;

    if (saved)
    {
      this.setTitle(Voucher.DODATOCNE_OPERATION_NAME);
      panelPlatby.setUhradaAndPlatbyByVoucher(voucher);
      afterSaved();
      fiskalResult.canExists = true;
    }
    else
    {
      // For a new voucher, the amount due is the voucher total.
      panelPlatby.setUhrada(voucher.suma);
    }

    panelPlatby.setVs(voucher.faktvs);

    jLabelSuma.setText(Nat.x("SPOLU")+"  "+TngUtilities.price(voucher.suma));
  }

  @Override
  public boolean doCancel() throws Exception
  {
    // Once the terminal top-up is done but not yet stored, cancel returns the warning's result.
    // After storing in this dialog, it asks for confirmation.
    if (realized && !saved)
      return TngSwing.msgWarning(Nat.x("Vykonané dobitie mobilu sa už nedá zrušiť"));

    if (saved && !dodatocne)
      return TngSwing.msgAsk(Nat.x("Doklad bol uložený, ale nebol vytlačený. Naozaj si želáte pokračovať bez vytlačenia dokladu?"));

    return true;
  }

  @Override
  public boolean doSave() throws Exception
  {
    if (!dodatocne)
    {
      // sem sa dostanem pre prvotne spracovanie aj pre vytlacenie uz raz ulozeneho dokladu

      if (!panelPlatby.setPlatbyToVoucher(voucher,null))
        return false;
      
      // Realize comes before save, so the voucher is stored only with the authorization code in
      // its item. A failed top-up stores nothing and keeps the dialog open.
      if (!realize())
        return false;

      save();
    }

    fiskalize();
    voucher.exportAfterSave();

    return true;
  }

  /**
   * Runs at most once, guarded by saved. The header is set, the voucher is committed, and then the
   * payments are frozen through afterSaved.
   */
  private void save() throws Exception
  {
    if (saved)
    {
      return;
    }
    
    voucher.setNewHeaderBeforeSave(KasaShare.connectionLocal);

    voucher.vystup = "PRINTER";
    voucher.saveAndCommit(KasaShare.connectionLocal);

    saved = true;

    afterSaved();
  }

  private void afterSaved()
  {
    panelPlatby.freezePlatby();
  }

  /**
   * Uses only the first voucher item, passing its znacka and suma. res.success becomes realized,
   * and the code is stored as {AC:code} for getAuthCode to parse later.
   */
  private boolean realize()
  {
    if (realized)
      return true;

    VoucherItem vi = voucher.get(0);

    TerminalResultMobile res = new TerminalResultMobile();
    TerminalUtilities.mobileSoloRealize(vi.tovar.znacka,vi.suma,res);

    realized = res.success;

    if (!realized)
      return false;

    vi.vyrcislo = "{AC:"+res.authCode+"}";

    return true;
  }

  private void fiskalize() throws Exception
  {
    if (fiskalResult.fiskalized)
      return;

    // The info text is the item name (or a fallback built from kod), then the authorization code,
    // then the variable symbol, one line each.
    StringBuilder info = new StringBuilder();

    addPhoneToInfo(voucher.get(0),info);
    info.append(Nat.x("Variabilný symbol: %1",voucher.faktvs));

    FiskalUtilities.fiskalizeCashInOut(voucher,info.toString(),fiskalResult);
    
    // If fiscalization does not succeed, nothing is stored and modified stays false; doSave still
    // continues to export.
    if (!fiskalResult.fiskalized)
      return;

    voucher.vystup = "PRINTER";
    voucher.saveFiscalDataAndCommit(KasaShare.connectionLocal, fiskalResult);
    modified = true;
  }

  private void addPhoneToInfo(VoucherItem vi, StringBuilder info)
  {
    String h = vi.tovar.nazov;
    if (TngUtilities.isEmpty(h))
      h = Nat.x("Dobitie mobilu %1",vi.tovar.kod);

    info.append(h);
    info.append('\n');

    String authCode = getAuthCode(vi);
    info.append(Nat.x("Autorizačný kód: %1", authCode));
    info.append('\n');
  }

  /**
   * Strips the 4-character prefix {AC: and the closing brace, so {AC:123456} becomes 123456. A
   * value without both markers yields null.
   */
  private String getAuthCode(VoucherItem vi)
  {
    String h = vi.vyrcislo;
    if (!h.startsWith("{AC:"))
      return null;
    if (!h.endsWith("}"))
      return null;

    h = TngUtilities.strCut(h,4);
    h = TngUtilities.strCutEnd(h,1);

    return h;
  }

  /**
   * Returns the saved flag after the dialog closes, however the dialog was closed.
   */
  public static boolean runModalNew(Voucher voucher)
  {
    try
    {
      PanelMobileSoloUloz p = new PanelMobileSoloUloz();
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
   * Enter does not confirm this dialog. The result tells whether fiscal data was stored during it.
   */
  public static boolean runModalDodatocne(Voucher voucher)
  {
    try
    {
      PanelMobileSoloUloz p = new PanelMobileSoloUloz();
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
}
