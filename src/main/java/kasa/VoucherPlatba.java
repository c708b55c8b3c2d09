/*
 * Holds one payment of a document: its definition, amount and the card or bonus data used to pay.
 * Voucher.saveAndCommit writes the package-private fields directly, and loadPlatby fills them
 * back; setCoopBonus reuses the card fields for Coop bonus data.
 */
package kasa;

import java.math.BigDecimal;

import kasa.library.TngConnection;
import kasa.plugin.CoopBonusXY;

/**
 * Platba dokladu: druh platby, suma a udaje karty alebo bonusu, ktorym sa platilo.
 */
public class VoucherPlatba {
  public String      xx;
  public PlatbaDef   platbaDef;
  public BigDecimal  suma;

  /**
   * These fields are package-private so that Voucher can read and write them directly when saving
   * and loading.
   */
  String             cardCode;               // Cislo karty
  String             cardBrand;              // Druh karty (pri Coop bonuse typ bonusu)
  String             authCode;               // Autorizacny kod (pri Coop bonuse kod bonusu)
  String             notice;                 // Popis
  boolean            asZlava;                // Platba je v skutocnosti zlava
  /**
   * Not saved or loaded, so it is null for every payment read back from the database.
   */
  private CoopBonusXY bonusXY;               // Vysledok bonusu X za Y (len pocas predaja)

  public VoucherPlatba(PlatbaDef platbaDef, BigDecimal suma) {
    xx = TngConnection.getNewXx();
    this.platbaDef = platbaDef;
    this.suma = suma;
    }

  public String getName() {
    return platbaDef.nazov;
    }

  public String getCardCode() { return cardCode; }
  public String getCardBrand() { return cardBrand; }
  public String getAuthCode() { return authCode; }
  public String getNotice() { return notice; }
  public CoopBonusXY getBonusXY() { return bonusXY; }

  // Bankova karta zaplatena cez platobny terminal (ma autorizacny kod)
  public boolean isTerminalBankCard() {
    // An empty authorization code counts as no terminal authorization, the same as a null one.
    return platbaDef.isBankovaKarta() && authCode != null && authCode.isEmpty() == false;
    }

  // Coop bonus: ac je kod bonusu, cardBrand typ bonusu, notice popis (hra)
  public void setCoopBonus(String ac, String cardBrand, String notice, boolean asZlava, CoopBonusXY bonusXY) {
    // Overwrites the authorization, brand and notice fields; cardCode keeps whatever it held.
    this.authCode = ac;
    this.cardBrand = cardBrand;
    this.notice = notice;
    this.asZlava = asZlava;
    this.bonusXY = bonusXY;
    }
  }
