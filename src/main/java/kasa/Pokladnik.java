/*
 * Cashier record with login and name. loadByLogin looks one up by login and returns null when no
 * row exists. toString shows the name with the login in parentheses, or the login alone when the
 * name is empty.
 */
package kasa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import kasa.library.TngConnection;
import kasa.library.TngUtilities;

/**
 * Pokladnik (tabulka pokladnik): prihlasovacie meno a meno.
 */
public class Pokladnik {
  public String login;
  public String meno;

  public Pokladnik(String login, String meno) {
    this.login = login;
    this.meno = meno;
    }

  // Pokladnik podla prihlasovacieho mena, null ak neexistuje
  public static Pokladnik loadByLogin(TngConnection con, String login) throws Exception {
    PreparedStatement st = null;

    try {
      st = con.prepareStatement("SELECT meno FROM pokladnik WHERE login=?");
      st.setString(1, login);
      ResultSet rs = con.executeQuery(st);
      // The row is read inside try, before finally closes the statement.
      return rs.next() ? new Pokladnik(login, rs.getString(1)) : null;
    } finally {
      con.close(st);
      }
    }

  @Override
  public String toString() {
    return TngUtilities.isEmpty(meno) ? login : meno + " (" + login + ")";
    }
  }
