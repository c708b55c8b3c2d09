/*
 * Customer company identifiers. getIcdphDefault returns the stored VAT id, otherwise "SK" plus the
 * tax id, and null when both are empty.
 */
package kasa;

import kasa.library.TngUtilities;

/**
 * Firma zakaznika: ICO, DIC a IC DPH.
 */
public class Firma {
  public String nazov;
  public String ico;
  public String dicdu;
  public String icdph;

  // IC DPH; ak nie je zadane, odvodi sa z DIC ako SK + DIC
  public String getIcdphDefault() {
    if (TngUtilities.isEmpty(icdph) == false) {
      return icdph;
      }

    return TngUtilities.isEmpty(dicdu) ? null : "SK" + dicdu;
    }
  }
