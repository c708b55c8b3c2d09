/*
 * Payment kind definition from the platbydef table. druh is a one-character code; the is* methods
 * and getDruhName compare it with the DRUH_ constants to decide the handling and to give a
 * translated label. loadAll reads every row ordered by poradie, then by kod. toString returns only
 * the name, so these objects can be shown directly in lists.
 */
package kasa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;

/**
 * Druh platby (tabulka platbydef): kod, nazov a druh, ktory urcuje, ako sa platba spracuje.
 */
public class PlatbaDef {
  /**
   * One-character codes as stored in the druh column; any other value is treated as unknown.
   */
  public static final char DRUH_HOTOVOST         = 'H';
  public static final char DRUH_BANKOVA_KARTA    = 'K';
  public static final char DRUH_STRAVNA_KARTA    = 'S';
  public static final char DRUH_STRAVNY_LISTOK   = 'L';
  public static final char DRUH_COOP_BONUS       = 'B';
  public static final char DRUH_COOP_KARTA_ZLAVA = 'Z';
  public static final char DRUH_COOP_KARTA_PODIEL = 'P';
  public static final char DRUH_COOP_DARCEKOVA_KARTA = 'D';

  public String kod;
  public String nazov;
  public char   druh;

  /**
   * Leaves kod and nazov null and druh as the zero char, which matches no kind.
   */
  public PlatbaDef() {
    }

  public PlatbaDef(String kod, String nazov, char druh) {
    this.kod = kod;
    this.nazov = nazov;
    this.druh = druh;
    }

  /**
   * Unknown codes, including the zero char used for an empty column, get a generic label instead
   * of an exception.
   */
  public static String getDruhName(char druh) {
    switch (druh) {
      case DRUH_HOTOVOST: return Nat.x("Hotovos\u0165");
      case DRUH_BANKOVA_KARTA: return Nat.x("Bankov\u00e1 karta");
      case DRUH_STRAVNA_KARTA: return Nat.x("Stravn\u00e1 karta");
      case DRUH_STRAVNY_LISTOK: return Nat.x("Stravn\u00fd l\u00edstok");
      case DRUH_COOP_BONUS: return Nat.x("Coop Bonus");
      case DRUH_COOP_KARTA_ZLAVA: return Nat.x("Coop karta - z\u013eava");
      case DRUH_COOP_KARTA_PODIEL: return Nat.x("Coop karta - podiel");
      case DRUH_COOP_DARCEKOVA_KARTA: return Nat.x("Coop dar\u010dekov\u00e1 karta");
      default: return Nat.x("Nezn\u00e1my druh platby");
      }
    }

  // Druhy platieb z databazy v poradi
  public static List<PlatbaDef> loadAll(TngConnection con) throws Exception {
    List<PlatbaDef> list = new ArrayList<>();
    PreparedStatement st = null;

    try {
      st = con.prepareStatement("SELECT kod,nazov,druh FROM platbydef ORDER BY poradie,kod");
      ResultSet rs = con.executeQuery(st);
      while (rs.next()) {
        // strFirstChar is given the zero char as its fallback, so a row whose druh has no first
        // character still loads but matches none of the DRUH_ constants.
        list.add(new PlatbaDef(rs.getString(1), rs.getString(2), TngUtilities.strFirstChar(rs.getString(3), '\0')));
        }
    } finally {
      con.close(st);
      }

    return list;
    }

  public boolean isHotovost() { return druh == DRUH_HOTOVOST; }
  public boolean isBankovaKarta() { return druh == DRUH_BANKOVA_KARTA; }
  public boolean isStravnaKarta() { return druh == DRUH_STRAVNA_KARTA; }
  public boolean isStravnyListok() { return druh == DRUH_STRAVNY_LISTOK; }
  public boolean isCoopBonus() { return druh == DRUH_COOP_BONUS; }
  public boolean isCoopKartaZlava() { return druh == DRUH_COOP_KARTA_ZLAVA; }
  public boolean isCoopKartaPodiel() { return druh == DRUH_COOP_KARTA_PODIEL; }
  public boolean isCoopDarcekovaKarta() { return druh == DRUH_COOP_DARCEKOVA_KARTA; }

  /**
   * True for any of the four DRUH_COOP_ kinds; cash, bank card and meal kinds are excluded.
   */
  public boolean isCoopAny() {
    return isCoopBonus() || isCoopKartaZlava() || isCoopKartaPodiel() || isCoopDarcekovaKarta();
    }

  @Override
  public String toString() {
    // May return null when the row has no name.
    return nazov;
    }
  }
