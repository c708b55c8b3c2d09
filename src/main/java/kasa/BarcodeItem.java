/*
 * Immutable pair of a scanned barcode and the goods code it resolved to. KasaUtilities.findBarcode
 * returns it only when a match exists.
 */
package kasa;

/**
 * Najdeny ciarovy kod a tovar, ku ktoremu patri.
 */
public class BarcodeItem {
  public final String barcode;
  private final String tovar;

  public BarcodeItem(String barcode, String tovar) {
    this.barcode = barcode;
    this.tovar = tovar;
    }

  // Kod tovaru
  public String getTovar() {
    return tovar;
    }
  }
