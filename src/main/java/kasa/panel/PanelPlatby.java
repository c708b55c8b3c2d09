/*
 * Collects the payments for one amount due and writes them into a Voucher. initialize fills the
 * payment kinds, then setUhrada or setUhradaAndPlatbyByVoucher sets the amount. The cashier adds
 * payments through addPlatba and removes them through removePlatba; each change refills the amount
 * field through prefill and redraws through refresh. setPlatbyToVoucher finally checks the sum
 * against the amount due and copies the list into the voucher. After freezePlatby nothing changes.
 * The platby list and the list view stay in the same order, so a selected row index is also a
 * payment index.
 */
package kasa.panel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import kasa.KasaShare;
import kasa.PlatbaDef;
import kasa.Voucher;
import kasa.VoucherPlatba;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.plugin.Coop;
import kasa.swing.Icons;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.button.ToolsButtonDefault;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngList;
import kasa.swing.component.TngListItemLeftRight;
import kasa.swing.component.TngListRendererLeftRight;
import kasa.swing.component.TngScrollPane;
import kasa.swing.component.TngTextField;
import kasa.swing.component.TngTextFieldBigDecimal;

/**
 * Payments of a voucher: the amount to pay, the payments taken so far, and a payment kind with an
 * amount for the next one. An amount left in the field counts as a payment on setPlatbyToVoucher,
 * so confirming the prefilled cash pays the whole amount.
 */
public class PanelPlatby extends TngPanel
{
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();

  private final TngLabel jLabelUhrada = new TngLabel();
  private final TngTextFieldBigDecimal jUhrada = new TngTextFieldBigDecimal();
  private final TngLabel jLabelVs = new TngLabel();
  private final TngTextField jVs = new TngTextField();
  private final TngLabel jLabelDruh = new TngLabel();
  private final JComboBox<PlatbaDef> jDruh = new JComboBox<>();
  private final TngLabel jLabelSuma = new TngLabel();
  private final TngTextField jSuma = new TngTextField();
  private final ToolsButtonDefault jPridat = new ToolsButtonDefault();
  private final ToolsButtonDefault jOdobrat = new ToolsButtonDefault();
  private final TngList<TngListItemLeftRight> jPlatby = new TngList<>();
  private final TngScrollPane jScrollPane = new TngScrollPane();
  private final TngLabel jZostatok = new TngLabel();

  /**
   * Payments taken so far, in the order shown in jPlatby.
   */
  private final List<VoucherPlatba> platby = new ArrayList<>();
  /**
   * Starts at zero, so prefill and refresh work before setUhrada is called.
   */
  private BigDecimal uhrada = BigDecimal.ZERO;
  private boolean hotovostDefault;
  private boolean vydavok;
  /**
   * Set only by freezePlatby and never cleared; addPlatba, removePlatba and setPlatbyToVoucher all
   * check it.
   */
  private boolean frozen;

  public PanelPlatby()
  {
    jbInit();
  }

  private void jbInit()
  {
    this.setLayout(gridBagLayout1);
    this.setOpaque(false);

    jLabelUhrada.setText(Nat.x("Na úhradu"));
    jLabelVs.setText(Nat.x("Var. symbol"));
    jLabelDruh.setText(Nat.x("Platba"));
    jLabelSuma.setText(Nat.x("Suma"));
    jUhrada.setMinDecimals(2);
    jUhrada.setReadOnly(true);
    jVs.setReadOnly(true);
    jZostatok.changeFontRelative(Font.BOLD, 1.4f);

    jScrollPane.getViewport().add(jPlatby, null);
    jScrollPane.setPreferredSize(new Dimension(300, 90));
    jPlatby.initModelEmpty();
    jPlatby.setCellRenderer(new TngListRendererLeftRight(10));
    jPlatby.setFixedCellHeight(24);

    this.add(jLabelUhrada, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
    this.add(jUhrada, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 10), 0, 0));
    this.add(jLabelVs, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
    this.add(jVs, new GridBagConstraints(3, 0, 2, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
    this.add(jLabelDruh, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
    this.add(jDruh, new GridBagConstraints(1, 1, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 10), 0, 0));
    this.add(jLabelSuma, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
    this.add(jSuma, new GridBagConstraints(3, 1, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 10), 0, 0));
    this.add(jPridat, new GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 3, 0), 0, 0));
    this.add(jScrollPane, new GridBagConstraints(0, 2, 4, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 3, 10), 0, 0));
    this.add(jOdobrat, new GridBagConstraints(4, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
    this.add(jZostatok, new GridBagConstraints(0, 3, 5, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    jSuma.setColumns(10);
    jSuma.suppressActionOnLostFocus();
    jSuma.enterNotTransferFocus();
    // Enter in the amount field and the add button both go through addPlatba.
    jSuma.addActionListener(e -> addPlatba());

    jPridat.setIcon(Icons.getIcon("add.png"));
    jPridat.setHitKeyText("Enter");
    jPridat.addActionListener(e -> addPlatba());

    jOdobrat.setIcon(Icons.getIcon("delete.png"));
    jOdobrat.setHitKey(KeyEvent.VK_F8);
    jOdobrat.addActionListener(e -> removePlatba());
  }

  /**
   * druhy: the payment kinds offered, null for all of the database. Coop kinds are dropped unless
   * coop is set and Coop bonus is enabled. hotovostDefault preselects cash for the whole amount;
   * vydavok allows paying more in cash and giving change.
   */
  public void initialize(List<PlatbaDef> druhy, boolean hotovostDefault, boolean coop, boolean vydavok) throws Exception
  {
    // The list is copied, so removing the Coop kinds does not change the caller's list.
    List<PlatbaDef> list = new ArrayList<>((druhy == null) ? PlatbaDef.loadAll(KasaShare.connectionLocal) : druhy);
    if (!coop || !Coop.isBonusEnabled())
      Coop.removePlatbyCoop(list);

    this.hotovostDefault = hotovostDefault;
    this.vydavok = vydavok;
    // Earlier kinds are removed first, so initialize can be called again with another set.
    jDruh.removeAllItems();
    for (PlatbaDef d : list)
      jDruh.addItem(d);
  }

  /**
   * A new amount to pay drops the payments taken so far.
   */
  public void setUhrada(BigDecimal uhrada)
  {
    this.uhrada = uhrada;
    platby.clear();
    prefill();
    refresh();
  }

  public void setUhradaAndPlatbyByVoucher(Voucher voucher)
  {
    // Unlike setUhrada, this takes the voucher's payments as they stand and does not prefill; the
    // emptied field means setPlatbyToVoucher adds nothing more.
    uhrada = voucher.getSumaWithZaokr();
    platby.clear();
    platby.addAll(voucher.platby);
    jSuma.setEmpty();
    refresh();
  }

  public void setVs(String vs)
  {
    jVs.setText(vs);
  }

  /**
   * The payments can no longer change; setPlatbyToVoucher then leaves the voucher's payments alone.
   */
  public void freezePlatby()
  {
    frozen = true;
    jDruh.setEnabled(false);
    jSuma.setReadOnly(true);
    jPridat.setEnabled(false);
    jOdobrat.setEnabled(false);
  }

  /**
   * Puts the payments (with an amount left in the field) into voucher.platby when they cover the
   * amount to pay (uhrada, null for the panel's). A larger sum is allowed only with vydavok and
   * only up to the cash paid; the change is taken off the cash and shown. Otherwise tells why and
   * returns false.
   */
  public boolean setPlatbyToVoucher(Voucher voucher, BigDecimal uhrada)
  {
    if (frozen)
      return true;

    BigDecimal due = (uhrada == null) ? this.uhrada : uhrada;
    // Works on a copy, so a failed check leaves both platby and the voucher as they were.
    List<VoucherPlatba> list = new ArrayList<>(platby);

    if (!jSuma.isEmpty())
    {
      VoucherPlatba p = createPlatba();
      if (p == null)
        return false;
      list.add(p);
    }

    // Positive means overpaid and negative means short; for 25.00 due and payments of 10.00 and
    // 12.00 it is -3.00, and the message asks for 3.00 more.
    BigDecimal preplatok = sum(list).subtract(due);
    if (preplatok.signum() < 0)
      return TngSwing.msgNovalid(Nat.x("Platby nepokrývajú sumu na úhradu %1, chýba %2", TngUtilities.price(due), TngUtilities.price(preplatok.negate())), jSuma);

    if (preplatok.signum() > 0)
    {
      VoucherPlatba hotovost = null;
      // The last cash payment at least as large as the overpayment is chosen; for 10.00 due paid
      // with 4.00 by card and 10.00 in cash, the overpayment is 4.00, the cash drops to 6.00 and
      // 4.00 is shown as change.
      for (VoucherPlatba p : list)
        if (p.platbaDef.isHotovost() && p.suma.compareTo(preplatok) >= 0)
          hotovost = p;

      // Without vydavok, even cash may not go over the amount due, and an overpayment in another
      // kind is never given back.
      if (!vydavok || hotovost == null)
        return TngSwing.msgNovalid(Nat.x("Platby prevyšujú sumu na úhradu o %1, vydať sa dá len z hotovosti", TngUtilities.price(preplatok)), jSuma);

      hotovost.suma = hotovost.suma.subtract(preplatok);
      TngSwing.msgInfo(Nat.x("Vydať: %1", TngUtilities.price(preplatok)));
    }

    // The result is stored only now, in the panel and in the voucher alike; clearing the field
    // keeps the same amount from being counted again on the next call.
    platby.clear();
    platby.addAll(list);
    voucher.platby.clear();
    voucher.platby.addAll(list);
    jSuma.setEmpty();
    refresh();
    return true;
  }

  private void addPlatba()
  {
    // An empty field adds nothing, so Enter on an empty field does nothing.
    if (frozen || jSuma.isEmpty())
      return;

    VoucherPlatba p = createPlatba();
    if (p == null)
      return;

    platby.add(p);
    // Refills the field with what is still due, ready for the next payment.
    prefill();
    refresh();
  }

  /**
   * The payment of the chosen kind and the amount in the field, or null with a message.
   */
  private VoucherPlatba createPlatba()
  {
    PlatbaDef d = (PlatbaDef) jDruh.getSelectedItem();
    if (d == null)
      return novalid(Nat.x("Vyberte druh platby"), jDruh);

    BigDecimal suma;
    try
    {
      // A comma is taken as the decimal point, so "12,50" gives 12.50; text such as "1 000" is not
      // a number.
      suma = new BigDecimal(jSuma.getText().trim().replace(',', '.'));
    }
    catch (NumberFormatException e)
    {
      return novalid(Nat.x("Suma %1 nie je číslo", jSuma.getText()), jSuma);
    }

    // Zero and negative amounts are refused, so a payment never lowers the sum.
    if (suma.signum() <= 0)
      return novalid(Nat.x("Suma platby musí byť kladná"), jSuma);

    return new VoucherPlatba(d, suma);
  }

  private static VoucherPlatba novalid(String msg, Component focus)
  {
    TngSwing.msgNovalid(msg, focus);
    return null;
  }

  private void removePlatba()
  {
    int i = jPlatby.getSelectedIndex();
    // -1 means no row is selected; the index is valid in platby because refresh lists the payments
    // in the same order.
    if (frozen || i < 0)
      return;

    platby.remove(i);
    prefill();
    refresh();
  }

  /**
   * Offers what is left to pay, in cash when hotovostDefault is set.
   */
  private void prefill()
  {
    BigDecimal zostatok = uhrada.subtract(sum(platby));
    // The field is emptied when nothing is left or the payments go over the amount; for 20.00 due
    // and 15.00 paid it offers 5.00.
    jSuma.setText(zostatok.signum() > 0 ? TngUtilities.price(zostatok) : "");

    // Picks the first cash kind in the list; if there is none, the current choice stays.
    if (hotovostDefault)
      for (int i = 0; i < jDruh.getItemCount(); i++)
        if (jDruh.getItemAt(i).isHotovost())
        {
          jDruh.setSelectedIndex(i);
          break;
        }
  }

  private void refresh()
  {
    jUhrada.setBigDecimal(uhrada);

    List<TngListItemLeftRight> items = new ArrayList<>();
    for (VoucherPlatba p : platby)
      items.add(new TngListItemLeftRight(p.getName(), TngUtilities.price(p.suma)));
    // Passes the last payment's index, or -1 when there are no payments.
    jPlatby.refreshItems(items, items.size() - 1);

    // A negative remainder shows the change to give back, and a zero remainder shows the amount as
    // paid.
    BigDecimal zostatok = uhrada.subtract(sum(platby));
    if (zostatok.signum() > 0)
      jZostatok.setText(Nat.x("Zostáva uhradiť: %1", TngUtilities.price(zostatok)));
    else if (zostatok.signum() < 0)
      jZostatok.setText(Nat.x("Vydať: %1", TngUtilities.price(zostatok.negate())));
    else
      jZostatok.setText(Nat.x("Uhradené"));
  }

  private static BigDecimal sum(List<VoucherPlatba> list)
  {
    BigDecimal s = BigDecimal.ZERO;
    for (VoucherPlatba p : list)
      s = s.add(p.suma);
    return s;
  }
}
