/*
 * Shows the saved data of one voucher in a read-only panel. It lists the header fields, the
 * rounded total and the list of payments. The constructor builds the layout once through jbInit.
 * Each later call to refreshHeader stores the voucher, fills the fields, rebuilds the payment
 * list, hides optional rows that came out empty and sets the text color by the voucher's deleted
 * flag. The detail texts for the total and for the payments are built on request from the stored
 * voucher, so they reflect the voucher from the latest refreshHeader call.
 */
package kasa.panel.table;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import kasa.Design;
import kasa.KasaUtilities;
import kasa.PlatbaDef;
import kasa.Voucher;
import kasa.VoucherPlatba;
import kasa.device.FiskalVat;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.plugin.CoopCard;
import kasa.plugin.FoodCard;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngList;
import kasa.swing.component.TngListItemLeftRight;
import kasa.swing.component.TngListRendererLeftRight;
import kasa.swing.component.TngScrollPane;
import kasa.swing.component.TngTextField;
import kasa.swing.component.TngTextFieldBigDecimal;

/**
 * Uses two columns: a left grid of label and field pairs, and a right column with the total above
 * a scrolling payment list.
 */
public class PanelDokladHeader extends TngPanel {

    /**
     * Three separate layouts are needed, one each for the panel itself, the left sub-panel and the
     * right sub-panel.
     */
    private final GridBagLayout gridBagLayout1 = new GridBagLayout();
    private final GridBagLayout gridBagLayout2 = new GridBagLayout();
    private final GridBagLayout gridBagLayout3 = new GridBagLayout();

    private final JPanel jPanelLeft = new JPanel();
    private final JPanel jPanelRight = new JPanel();
    private final TngLabel jLabelCdok = new TngLabel();
    private final TngLabel jLabelDatum = new TngLabel();
    private final TngLabel jLabelVystup = new TngLabel();
    private final TngLabel jLabelPoznamka = new TngLabel();
    private final TngLabel jLabelZakaznik = new TngLabel();
    private final TngLabel jLabelParagon = new TngLabel();
    private final TngLabel jLabelBkp = new TngLabel();
    private final TngLabel jLabelFik = new TngLabel();
    private final TngLabel jLabelPokladnik = new TngLabel();
    private final TngLabel jLabelDodlist = new TngLabel();
    private final TngLabel jLabelFaktura = new TngLabel();
    private final TngLabel jLabelFaktVs = new TngLabel();
    private final TngLabel jLabelFaktSs = new TngLabel();
    private final TngLabel jLabelFaktUcet = new TngLabel();
    private final TngLabel jLabelFaktPovodna = new TngLabel();
    private final TngLabel jLabelSklad = new TngLabel();
    private final TngLabel jLabelDandoklad = new TngLabel();
    private final TngLabel jLabelFiskal = new TngLabel();
    private final TngLabel jLabelZrebkod = new TngLabel();
    private final TngLabel jLabelZrebid = new TngLabel();
    private final TngLabel jLabelSuma = new TngLabel();

    private final TngTextField jCdok = new TngTextField();
    private final TngTextField jDates = new TngTextField();
    private final TngTextField jVystup = new TngTextField();
    private final TngTextField jPoznamka = new TngTextField();
    private final TngTextField jDodlist = new TngTextField();
    private final TngTextField jFaktura = new TngTextField();
    private final TngTextField jFaktVs = new TngTextField();
    private final TngTextField jFaktSs = new TngTextField();
    private final TngTextField jFaktUcet = new TngTextField();
    private final TngTextField jFaktPovodna = new TngTextField();
    private final TngTextField jParagon = new TngTextField();
    private final TngTextField jBkp = new TngTextField();
    private final TngTextField jFik = new TngTextField();
    private final TngTextField jZakaznik = new TngTextField();
    private final TngTextField jPokladnik = new TngTextField();
    private final TngTextField jSklad = new TngTextField();
    private final TngTextField jDandoklad = new TngTextField();
    private final TngTextField jFiskal = new TngTextField();
    private final TngTextField jZrebkod = new TngTextField();
    private final TngTextField jZrebid = new TngTextField();
    private final TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();
    /**
     * Each row pairs a payment name on the left with its formatted amount on the right. The rows
     * are rebuilt from scratch on every refresh.
     */
    private final TngList<TngListItemLeftRight> jPlatby = new TngList<>();
    private final TngScrollPane jScrollPanePlatby = new TngScrollPane();

    /**
     * Holds the voucher last passed to refreshHeader and stays null until the first call.
     * createPlatbyLeftRight, getRozpisDph and getPlatbyDetails all read from it.
     */
    private Voucher voucher;

    /**
     * Any exception from jbInit is shown through TngSwing.exceptionShow and not rethrown, so the
     * panel is still constructed even when its setup stopped partway.
     */
    public PanelDokladHeader() {
        try {
            jbInit();
        } catch(Exception ex) {
            TngSwing.exceptionShow(ex);
        }
    }

    /**
     * Builds the whole component tree and fixes every field as read-only. The panel only displays
     * data, and nothing here writes back to a voucher.
     */
    private void jbInit() throws Exception {
        setLayout(gridBagLayout1);
        setTitle(Nat.x("Doklad"));
        jPanelLeft.setLayout(gridBagLayout2);
        jPanelLeft.setOpaque(false);
        jPanelRight.setLayout(gridBagLayout3);
        jPanelRight.setOpaque(false);
        jLabelCdok.setText(Nat.x("Doklad"));
        jLabelDatum.setText(Nat.x("Dátum"));
        jLabelVystup.setText(Nat.x("Výstup"));
        jLabelPoznamka.setText(Nat.x("Poznámka"));
        jLabelDodlist.setText(Nat.x("Dodací list"));
        jLabelFaktura.setText(Nat.x("Faktúra"));
        jLabelFaktVs.setText(Nat.x("Var. symbol"));
        jLabelFaktSs.setText(Nat.x("Špec. symbol"));
        jLabelFaktUcet.setText(Nat.x("Analytický účet"));
        jLabelFaktPovodna.setText(Nat.x("Pôvodný doklad"));
        jLabelParagon.setText(Nat.x("Paragón"));
        jLabelBkp.setText(Nat.x("OKP"));
        jLabelFik.setText(Nat.x("UID"));
        jLabelZakaznik.setText(Nat.x("Zákazník"));
        jLabelPokladnik.setText(Nat.x("Pokladník"));
        jLabelDandoklad.setText(Nat.x("Účtenka"));
        jLabelFiskal.setText(Nat.x("Fiškál"));
        jLabelSklad.setText(Nat.x("Sklad"));
        jLabelZrebkod.setText(Nat.x("Kód žrebu"));
        jLabelZrebid.setText(Nat.x("Výherný kód"));
        jLabelSuma.setText(Nat.x("Suma"));
        jSuma.setMinDecimals(2);
        // Rows 0 to 3 of the left grid hold two pairs each: labels sit in columns 0 and 2,
        // anchored EAST, and fields in columns 1 and 3, anchored WEST. For example, row 0 pairs
        // the voucher number with the receipt number.
        jPanelLeft.add(jLabelCdok, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        jPanelLeft.add(jCdok,new GridBagConstraints(1, 0, 1, 1, 1.0,0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        jPanelLeft.add(jLabelDandoklad, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 1, 10), 0, 0));
        jPanelLeft.add(jDandoklad,   new GridBagConstraints(3, 0, 1, 1, 0.0,0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        jPanelLeft.add(jLabelDatum,  new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        jPanelLeft.add(jDates,       new GridBagConstraints(1, 1, 1, 1, 1.0,0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        jPanelLeft.add(jLabelFiskal, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 1, 10), 0, 0));
        jPanelLeft.add(jFiskal,      new GridBagConstraints(3, 1, 1, 1, 0.0,0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        jPanelLeft.add(jLabelPokladnik, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        jPanelLeft.add(jPokladnik,      new GridBagConstraints(1, 2, 1, 1, 1.0,0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        jPanelLeft.add(jLabelSklad, new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        jPanelLeft.add(jSklad,      new GridBagConstraints(3, 2, 1, 1, 1.0,0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        jPanelLeft.add(jLabelFaktVs, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        jPanelLeft.add(jFaktVs,      new GridBagConstraints(1, 3, 1, 1, 1.0,0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        jPanelLeft.add(jLabelVystup, new GridBagConstraints(2, 3, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        jPanelLeft.add(jVystup,      new GridBagConstraints(3, 3, 1, 1, 1.0,0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        // From row 4 on, each row has a single pair, and the field spans columns 1 to 3 (gridwidth
        // 3). Long values such as codes and customer text get the full width.
        jPanelLeft.add(jLabelParagon, new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        jPanelLeft.add(jParagon,      new GridBagConstraints(1, 4, 3, 1, 1.0,0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        jPanelLeft.add(jLabelBkp, new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        jPanelLeft.add(jBkp,      new GridBagConstraints(1, 5, 3, 1, 1.0,0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        jPanelLeft.add(jLabelFik, new GridBagConstraints(0, 6, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        jPanelLeft.add(jFik,      new GridBagConstraints(1, 6, 3, 1, 1.0,0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        jPanelLeft.add(jLabelZakaznik, new GridBagConstraints(0, 7, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        jPanelLeft.add(jZakaznik,      new GridBagConstraints(1, 7, 3, 1, 1.0,0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        jPanelLeft.add(jLabelDodlist, new GridBagConstraints(0, 8, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        jPanelLeft.add(jDodlist,      new GridBagConstraints(1, 8, 3, 1, 1.0,0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        jPanelLeft.add(jLabelFaktura, new GridBagConstraints(0, 9, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        jPanelLeft.add(jFaktura,      new GridBagConstraints(1, 9, 3, 1, 1.0,0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        jPanelLeft.add(jLabelFaktSs, new GridBagConstraints(0, 10, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        jPanelLeft.add(jFaktSs,      new GridBagConstraints(1, 10, 3, 1, 1.0,0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        jPanelLeft.add(jLabelFaktUcet, new GridBagConstraints(0, 11, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        jPanelLeft.add(jFaktUcet,      new GridBagConstraints(1, 11, 3, 1, 1.0,0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        jPanelLeft.add(jLabelZrebkod, new GridBagConstraints(0, 12, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        jPanelLeft.add(jZrebkod,      new GridBagConstraints(1, 12, 3, 1, 1.0,0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        jPanelLeft.add(jLabelZrebid, new GridBagConstraints(0, 13, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        jPanelLeft.add(jZrebid,      new GridBagConstraints(1, 13, 3, 1, 1.0,0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        jPanelLeft.add(jLabelFaktPovodna, new GridBagConstraints(0, 14, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        jPanelLeft.add(jFaktPovodna,      new GridBagConstraints(1, 14, 3, 1, 1.0,0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        jPanelLeft.add(jLabelPoznamka, new GridBagConstraints(0, 15, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        jPanelLeft.add(jPoznamka,      new GridBagConstraints(1, 15, 3, 1, 1.0,0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The payment list goes into the scroll pane's viewport, so long payment lists scroll
        // inside the fixed 274 by 60 area set below.
        jScrollPanePlatby.getViewport().add(jPlatby, null);
        jPanelRight.add(jLabelSuma, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        jPanelRight.add(jSuma,      new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        // The scroll pane spans both columns under the total and has weight 1.0 with fill BOTH. It
        // takes all the remaining height of the right column.
        jPanelRight.add(jScrollPanePlatby,  new GridBagConstraints(0, 1, 2, 1, 1.0,1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // The left sub-panel absorbs extra width (weightx 1.0, fill HORIZONTAL). The right one
        // absorbs extra height only (weighty 1.0, fill VERTICAL), 10 pixels to its right.
        add(jPanelLeft,  new GridBagConstraints(0, 0, 1, 1, 1.0,0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(jPanelRight,  new GridBagConstraints(1, 0, 1, 1, 0.0,1.0, GridBagConstraints.NORTHEAST, GridBagConstraints.VERTICAL, new Insets(0, 10, 0, 0), 0, 0));

        jCdok.setReadOnly(true);
        jDates.setReadOnly(true);
        jVystup.setReadOnly(true);
        jPoznamka.setReadOnly(true);
        jParagon.setReadOnly(true);
        jBkp.setReadOnly(true);
        jFik.setReadOnly(true);
        jDodlist.setReadOnly(true);
        jFaktura.setReadOnly(true);
        jFaktVs.setReadOnly(true);
        jFaktSs.setReadOnly(true);
        jFaktUcet.setReadOnly(true);
        jFaktPovodna.setReadOnly(true);
        jZakaznik.setReadOnly(true);
        jPokladnik.setReadOnly(true);
        jSklad.setReadOnly(true);
        jDandoklad.setReadOnly(true);
        jFiskal.setReadOnly(true);
        jZrebkod.setReadOnly(true);
        jZrebid.setReadOnly(true);
        jSuma.setReadOnly(true);
        // The list background is copied from the total field, so the list looks like the other
        // read-only fields.
        jPlatby.setBackground(jSuma.getBackground());
        // With a fixed cell height, every row is 24 pixels tall whatever the item. The list is
        // also made non-focusable, so it does not take keyboard focus.
        jPlatby.setFixedCellHeight(24);
        jPlatby.setCellRenderer(new TngListRendererLeftRight(10));
        jPlatby.setFocusable(false);
        // Only a right mouse press opens the payment details dialog, and other buttons do nothing.
        // The text comes from getPlatbyDetails, which reads the stored voucher.
        jPlatby.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    TngSwing.textShow(Nat.x("Podrobnosti"), getPlatbyDetails());
                }
            }
        });
        // The column counts and the scroll pane's preferred and minimum sizes are all set before
        // setOptimalSize, which runs as the final step of setup.
        jDates.setColumns(20);
        jDandoklad.setColumns(16);
        jSuma.setColumns(19);
        jScrollPanePlatby.setPreferredSize(new Dimension(274, 60));
        jScrollPanePlatby.setMinimumSize(new Dimension(274, 60));

        setOptimalSize();
    }

    /**
     * Must receive a non-null voucher whose pokladnik and platby are non-null, because both are
     * dereferenced below. It can be called again for another voucher: every field is overwritten,
     * visibility is recomputed and the colors are reset.
     */
    public void refreshHeader(Voucher voucher) {
        this.voucher = voucher;

        // Shows the voucher number followed by a space and the voucher's VAT flag text.
        jCdok.setText(Integer.toString(voucher.cdok) + " " + voucher.getTextFlgDph());
        // The save time is always shown. When dateCompare reports a non-zero difference between
        // the accounting date and the save time, the accounting date is put in front, giving
        // "accounting date | save time".
        String dates = TngUtilities.dateTimeToStr(voucher.getTimeSaved());
        if (TngUtilities.dateCompare(voucher.getDateUct(),voucher.getTimeSaved()) != 0)
            dates = TngUtilities.dateToStr(voucher.getDateUct())+" | "+dates;
        jDates.setText(dates);

        jSklad.setText(voucher.sklad);
        String h;
        // The value -1 leaves the field empty, and 0 shows the "Nevytlačené" text. Any other
        // value, including other negatives, is shown as a number. For example, 57 with a non-null
        // dfisk becomes "57 | " plus the fiscal date and time, while 57 with a null dfisk is just
        // "57".
        if (voucher.dandoklad == -1)
            h = "";
        else
            if (voucher.dandoklad == 0)
                h = Nat.x("Nevytlačené");
            else {
                h = Integer.toString(voucher.dandoklad);
                if (voucher.dfisk != null)
                    h += " | "+ TngUtilities.dateTimeToStr(voucher.dfisk);
            }
        jDandoklad.setText(h);
        jFiskal.setText(voucher.kasa_2);

        // Only one source fills the customer text, in this order: the customer object, then the
        // food card, then the coop card. For example, a voucher with both a customer and a food
        // card shows only the customer.
        String zak = "";
        if (voucher.getZakaznik() != null) {
            zak = voucher.getZakaznik().toString();
        }
        else if (voucher.getFoodCard() != null) {
            FoodCard card = voucher.getFoodCard();
            // A food card with a null kartaId shows the "žiadna" text, and a null kartatrans shows
            // "neúspešná". The text never prints "null" for these two values.
            zak = Nat.x("Food karta:")+" " + (card.kartaId == null ? Nat.x("žiadna")   :  card.kartaId) + "; ";
            zak += Nat.x("Typ:")+" " + card.typ + "; ";
            zak += Nat.x("Osč:")+" " + card.osc + "; ";
            zak += Nat.x("Transakcia:")+" " + ( voucher.kartatrans == null ? Nat.x("neúspešná") : voucher.kartatrans);
        }
        else if (voucher.getCoopCard() != null) {
            CoopCard card = voucher.getCoopCard();
            zak = Nat.x("Coop karta:")+" "+ card.kartaKod;
        }
        // A customer discount is joined in front of whatever customer text was built, with "; "
        // passed to strExt as the separator. For example, a zlava of 5 produces a part ending in
        // "5%".
        if (voucher.zlava != null) {
            String zl = Nat.x("Zákaznícka zľava:")+" "+TngUtilities.numberToString(voucher.zlava)+"%";
            zak = TngUtilities.strExt(zl, "; ", zak);
        }

        jPokladnik.setText(voucher.pokladnik.toString());
        jZakaznik.setText(zak);
        // Passes null when there is no delivery note, so the field stays empty. Calling toString
        // on a null value would throw.
        jDodlist.setText(voucher.dodlist == null ? null : voucher.dodlist.toString());
        jFaktura.setText(voucher.faktura);
        jFaktVs.setText(voucher.faktvs);
        jFaktSs.setText(voucher.faktss);
        jFaktUcet.setText(voucher.faktucet);
        jFaktPovodna.setText(voucher.faktpovodna);
        jZrebkod.setText(voucher.zrebkod);
        jZrebid.setText(voucher.zrebid);
        jParagon.setText(voucher.getParagon());
        jBkp.setText(voucher.bkp);
        jFik.setText(voucher.fik);
        jVystup.setText(voucher.vystup);
        jPoznamka.setText(voucher.poznamka);
        // Shows the total with rounding included. The method reference is only run when the
        // details are requested, so it reads the voucher stored at that moment.
        jSuma.setBigDecimal(voucher.getSumaWithZaokr());
        jSuma.setDetails(this::getRozpisDph);
        // Replaces the list model with one item per payment. clearSelection drops any row still
        // selected from the previously shown voucher.
        jPlatby.initModel(createPlatbyLeftRight());
        jPlatby.clearSelection();

        // These calls must come after the setText calls, because visibility is decided from the
        // text just set. Number, dates, cashier, warehouse, receipt, fiscal and total stay visible
        // even when empty.
        visibleByContent(jLabelZakaznik, jZakaznik);
        visibleByContent(jLabelDodlist, jDodlist);
        visibleByContent(jLabelFaktura, jFaktura);
        visibleByContent(jLabelFaktVs, jFaktVs);
        visibleByContent(jLabelFaktSs, jFaktSs);
        visibleByContent(jLabelFaktUcet, jFaktUcet);
        visibleByContent(jLabelFaktPovodna, jFaktPovodna);
        visibleByContent(jLabelZrebkod, jZrebkod);
        visibleByContent(jLabelZrebid, jZrebid);
        visibleByContent(jLabelParagon, jParagon);
        visibleByContent(jLabelBkp, jBkp);
        visibleByContent(jLabelFik, jFik);
        visibleByContent(jLabelPoznamka, jPoznamka);
        visibleByContent(jLabelVystup, jVystup);

        // Runs on every refresh, so showing a non-deleted voucher after a deleted one sets the
        // text back to black.
        showZruseny(voucher.zmazany);
    }

    /**
     * The label and the field are hidden or shown together, based on the field's own emptiness.
     * GridBagLayout leaves invisible components out, so a hidden pair's row takes no space.
     */
    private void visibleByContent(TngLabel label, TngTextField field) {
        boolean v = !field.isEmpty();
        label.setVisible(v);
        field.setVisible(v);
    }

    /**
     * Builds one list item per payment, in the same order as voucher.platby. An empty payment list
     * gives an empty array, and so an empty list component.
     */
    private TngListItemLeftRight[] createPlatbyLeftRight() {
        List<VoucherPlatba> platby = voucher.platby;
        TngListItemLeftRight[] data = new TngListItemLeftRight[platby.size()];
        for (int i = 0; i<platby.size(); i++) {
            VoucherPlatba p = platby.get(i);
            data[i] = new TngListItemLeftRight(p.getName(), TngUtilities.price(p.suma));
        }
        return data;
    }

    /**
     * Builds the total's detail text. It has three summary lines (unrounded sum, rounding and
     * rounded sum) and a blank line, then one block per VAT entry.
     */
    private String getRozpisDph() {
        StringBuilder text = new StringBuilder();
        // A voucher without rounding still gets a rounding line, showing zero in place of a null
        // value.
        BigDecimal zaokr = KasaUtilities.nullToZero(voucher.zaokruhlenie);
        text.append(Nat.x("Nezaokrúhlená suma: %1",TngUtilities.price(voucher.suma)));
        text.append('\n');
        text.append(Nat.x("Zaokrúhlenie: %1",TngUtilities.price(zaokr)));
        text.append('\n');
        text.append(Nat.x("Zaokrúhlená suma: %1",TngUtilities.price(voucher.getSumaWithZaokr())));
        text.append('\n');
        text.append('\n');

        for (int i = 0; i < voucher.vats.size(); i++) {
            FiskalVat v = voucher.vats.get(i);
            // The summary lines are always written first, so this check always passes here. Every
            // VAT block starts with an extra newline, which leaves a blank line between blocks.
            if (text.length() > 0)
                text.append('\n');
            // A block's first line is the rate, a percent sign, the VAT flag and that flag's text.
            // The lines without tax, the tax itself and with tax follow, each on its own line.
            text.append(TngUtilities.numberToString(v.sadzba));
            text.append("% ");
            text.append(v.flgDph);
            text.append(" - ");
            text.append(FiskalVat.getTextFlgDph(v.flgDph));
            text.append('\n');
            text.append(Nat.x("Bez DPH: %1",TngUtilities.price(v.bdph)));
            text.append('\n');
            text.append(Nat.x("Daň: %1",TngUtilities.price(v.dan)));
            text.append('\n');
            text.append(Nat.x("S DPH: %1",TngUtilities.price(v.sdph)));
            text.append('\n');
        }
        return text.toString();
    }

    /**
     * Returns null when there are no payments, and otherwise one block per payment. Every payment
     * must carry a non-null platbaDef, because its fields are read without a check.
     */
    private String getPlatbyDetails() {
        if (voucher.platby.isEmpty())
            return null;

        StringBuilder text = new StringBuilder();
        for (int i = 0; i<voucher.platby.size(); i++) {
            VoucherPlatba p = voucher.platby.get(i);
            PlatbaDef platbaDef = p.platbaDef;
            // Adds a newline before every block except the first, which leaves a blank line
            // between payments after each block's trailing newline.
            if (text.length() > 0)
                text.append('\n');
            // Blocks are numbered from 1. The first payment is headed "1.", the second "2.", and
            // so on.
            text.append(Nat.nox("%1.", i + 1));
            text.append('\n');
            text.append(Nat.nox("Xx: %1", p.xx));
            text.append('\n');
            text.append(Nat.x("Suma: %1",TngUtilities.price(p.suma)));
            text.append('\n');
            text.append(Nat.x("Platba: %1 - %2", platbaDef.kod, platbaDef.nazov));
            text.append('\n');
            text.append(Nat.x("Druh: %1 - %2", platbaDef.druh, PlatbaDef.getDruhName(platbaDef.druh)));
            text.append('\n');
            // The card number, card brand, authorization code and notice lines are each written
            // only when that value is not empty. A cash payment might therefore show just the
            // number, xx, amount, payment and kind lines.
            if (!TngUtilities.isEmpty(p.getCardCode())) {
                text.append(Nat.x("Číslo karty: %1", p.getCardCode()));
                text.append('\n');
            }
            if (!TngUtilities.isEmpty(p.getCardBrand())) {
                text.append(Nat.x("Druh karty: %1", p.getCardBrand()));
                text.append('\n');
            }
            if (!TngUtilities.isEmpty(p.getAuthCode())) {
                text.append(Nat.x("Autorizačný kód: %1", p.getAuthCode()));
                text.append('\n');
            }
            if (!TngUtilities.isEmpty(p.getNotice())) {
                text.append(Nat.x("Popis: %1", p.getNotice()));
                text.append('\n');
            }
        }

        return text.toString();
    }

    /**
     * Only the value fields and the payment list are recolored: COLOR_DELETED for a deleted
     * voucher, black otherwise. The labels keep their color in both cases.
     */
    private void showZruseny(boolean deleted) {
        Color c = deleted ? Design.COLOR_DELETED : Color.BLACK;
        jCdok.setForeground(c);
        jDates.setForeground(c);
        jSklad.setForeground(c);
        jDandoklad.setForeground(c);
        jFiskal.setForeground(c);
        jPokladnik.setForeground(c);
        jZakaznik.setForeground(c);
        jDodlist.setForeground(c);
        jFaktura.setForeground(c);
        jFaktVs.setForeground(c);
        jFaktSs.setForeground(c);
        jFaktUcet.setForeground(c);
        jFaktPovodna.setForeground(c);
        jZrebkod.setForeground(c);
        jZrebid.setForeground(c);
        jParagon.setForeground(c);
        jBkp.setForeground(c);
        jFik.setForeground(c);
        jVystup.setForeground(c);
        jPoznamka.setForeground(c);
        jSuma.setForeground(c);
        jPlatby.setForeground(c);
    }
}
