/*
 * Loads one customer row by key and formats it for display; a row with a company ID also gets a
 * Firma whose name is the customer name.
 */
package kasa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import kasa.library.TngConnection;
import kasa.library.TngUtilities;

/**
 * Zakaznik dokladu (tabulka zakaznik); firemny zakaznik ma ICO a s nim firmu.
 */
public class Zakaznik {
  public String xx;
  public String meno;
  public String kartaKod;                  // Cislo zakaznickej karty
  public Firma  firma;                     // Len pri firme, inak null

  public boolean isFirma() {
    return firma != null;
    }

  // Nacita zakaznika, null ak neexistuje
  public static Zakaznik load(TngConnection con, String xx) throws Exception {
    PreparedStatement st = null;

    try {
      // The company columns are read in the same query as the name, so a company customer needs
      // only this one round trip.
      st = con.prepareStatement("SELECT meno,kartakod,ico,dicdu,icdph FROM zakaznik WHERE xx=?");
      st.setString(1, xx);
      ResultSet rs = con.executeQuery(st);
      if (rs.next() == false) {
        return null;
        }

      Zakaznik z = new Zakaznik();
      z.xx = xx;
      z.meno = rs.getString(1);
      z.kartaKod = rs.getString(2);
      // An empty or null ico means a private customer and leaves firma null, which is exactly what
      // isFirma tests.
      if (TngUtilities.isEmpty(rs.getString(3)) == false) {
        z.firma = new Firma();
        z.firma.nazov = z.meno;
        z.firma.ico = rs.getString(3);
        z.firma.dicdu = rs.getString(4);
        z.firma.icdph = rs.getString(5);
        }
      return z;
    } finally {
      // Closing the statement also releases its result set, on the early null return as well.
      con.close(st);
      }
    }

  @Override
  public String toString() {
    // Example: meno "ABC", ico "123" and kartaKod null give "ABC, IČO 123"; strExt drops the null
    // card part together with its separator.
    String h = TngUtilities.isEmpty(meno) ? xx : meno;
    if (isFirma()) {
      h = TngUtilities.strExt(h, ", ", "I\u010cO " + firma.ico);
      }
    return TngUtilities.strExt(h, ", ", kartaKod);
    }
  }
