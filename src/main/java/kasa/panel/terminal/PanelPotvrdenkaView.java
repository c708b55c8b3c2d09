/*
 * Shows one stored payment-terminal document in a read-only dialog and lets the user print it.
 * runModal builds the panel, and setData loads the document by its xx key and fills the fields
 * from it. showDocument sets the date, operation, status line and monospaced body, and
 * showPokladnik resolves the cashier's login to a displayable name. Confirming the dialog sends
 * the document body to fiscal printing through doSave.
 */
package kasa.panel.terminal;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import kasa.Design;
import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.Pokladnik;
import kasa.TerminalUtilities;
import kasa.WindowDialog;
import kasa.device.TerminalDocument;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.TngWaitCursor;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngScrollPane;
import kasa.swing.component.TngTextAreaMonospaced;
import kasa.swing.component.TngTextField;

public class PanelPotvrdenkaView extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelCas = new TngLabel();
  private final TngLabel jLabelOperacia = new TngLabel();
  private final TngLabel jLabelPokladnik = new TngLabel();
  private final TngLabel jLabelStav = new TngLabel();
  private final TngTextField jCas = new TngTextField();
  private final TngTextField jOperacia = new TngTextField();
  private final TngTextField jPokladnik = new TngTextField();
  private final TngTextField jStav = new TngTextField();
  private final TngTextAreaMonospaced jDokument = new TngTextAreaMonospaced();
  private final TngScrollPane jScrollPane1 = new TngScrollPane();

  /**
   * Set by setData before the dialog opens; showDocument and doSave both rely on it being
   * non-null.
   */
  private TerminalDocument document;

  public PanelPotvrdenkaView() throws Exception
  {
    jbInit();
  }

  private void jbInit() throws Exception
  {
    this.setLayout(gridBagLayout1);
    this.setTitle(Nat.x("Potvrdenka platobného terminálu"));
    this.setSize(new Dimension(384, 311));
    jLabelCas.setText(Nat.x("Dátum"));
    jLabelOperacia.setText(Nat.x("Operácia"));
    jLabelPokladnik.setText(Nat.x("Pokladník"));
    jLabelStav.setText(Nat.x("Stav"));
    jDokument.setEditable(false);
    jScrollPane1.getViewport().add(jDokument, null);
    this.add(jLabelCas, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
    this.add(jCas, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
    this.add(jLabelOperacia, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
    this.add(jOperacia, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
    this.add(jLabelPokladnik, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
    this.add(jPokladnik, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
    this.add(jLabelStav, new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    this.add(jStav, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // The text area is the only component with vertical weight, so it takes any extra height when
    // the resizable dialog grows.
    this.add(jScrollPane1, new GridBagConstraints(0, 10, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));

    jCas.setReadOnly(true);
    jOperacia.setReadOnly(true);
    jPokladnik.setReadOnly(true);
    jStav.setReadOnly(true);
    // Widens the operation field, which sets the width of the whole value column.
    jOperacia.setColumns(30);

    setOptimalSize();
  }


  /**
   * Passes the raw document body to the fiscal printer and returns that call's result as the
   * dialog's save outcome.
   */
  public boolean doSave() throws Exception
  {
    return FiskalUtilities.fiskalPrintText(document.body, 4);
  }


  private void showDocument()
  {
    jCas.setText(TngUtilities.dateTimeToStr(document.datetime));
    jDokument.setText(document.body);
    // Documents that carry an error show their body in the warning colour; a null foreground
    // otherwise.
    jDokument.setForeground((document.error == null) ? null : Design.COLOR_WARNING);
    jOperacia.setText(document.operation);

    // The status line starts with OK or the error text, then adds the authorization code when
    // present and always ends with the export state, each part separated by ", ".
    String stav = (document.error == null) ? "OK" : Nat.x("Chyba: %1", document.error);

    if (document.ac != null)
      stav += ", " + Nat.x("AC: %1", document.ac);

    stav += ", " + ((document.exported) ? Nat.x("exportované") : Nat.x("neexportované"));

    jStav.setText(stav);

    showPokladnik(document.cashier);
  }


  /**
   * A failed cashier lookup doesn't stop the view: the field shows "?" and the error is displayed
   * with its cause.
   */
  private void showPokladnik(String pid)
  {
    try
    {
      Pokladnik pok = Pokladnik.loadByLogin(KasaShare.connectionLocal, pid);
      jPokladnik.setText(pok.toString());
    }
    catch (Throwable ex)
    {
      jPokladnik.setText("?");
      TngSwing.exceptionShow(new Exception(Nat.x("Chyba pri načítaní mena pokladníka"), ex));
    }
  }


  /**
   * The wait cursor stays on only for the load and is turned off in finally. A missing document is
   * turned into an exception, and every failure, including that one, is wrapped in a load error
   * with the original as its cause.
   */
  private TerminalDocument loadDocument(String xx) throws Exception
  {
    try
    {
      TngWaitCursor.setOn();

      TerminalDocument ret = TerminalUtilities.loadDocument(xx);

      if (ret == null)
        throw new Exception(Nat.x("Potvrdenka už neexistuje"));

      return ret;
    }
    catch (Throwable ex)
    {
      throw new Exception(Nat.x("Chyba pri načítaní potvrdenky"), ex);
    }
    finally
    {
      TngWaitCursor.setOff();
    }
  }


  private void setData(String xx) throws Exception
  {
    document = loadDocument(xx);
    showDocument();
  }


  /**
   * If building the panel or loading the document fails, the error is shown and the dialog never
   * opens.
   */
  public static void runModal(String xx)
  {
    try
    {
      PanelPotvrdenkaView view = new PanelPotvrdenkaView();
      view.setData(xx);
      WindowDialog.runModal(view, WindowDialog.OK_PRINT | WindowDialog.RESIZABLE | WindowDialog.BUTTON_OK | WindowDialog.BUTTON_CANCEL);
    }
    catch (Throwable ex)
    {
      TngSwing.exceptionShow(ex);
    }
  }
}
