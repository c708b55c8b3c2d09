/*
 * Fixed colours that mark the state of items and documents. The private constructor prevents
 * instances, so the colours are reached only through the static fields, and each field is created
 * once when the class loads.
 */
package kasa;

import java.awt.Color;

/**Farby pouzivane na zvyraznenie stavu poloziek a dokladov.
 */
public final class Design {
	private Design() {
	}

	/** zmazana polozka alebo zruseny doklad */
	public static final Color COLOR_DELETED = new Color(150, 150, 150);
	/** podriadena polozka sady */
	public static final Color COLOR_CHILD_SADA = new Color(90, 110, 170);
	/** polozka extra zlavy */
	public static final Color COLOR_EXTRA_ZLAVA = new Color(0, 130, 60);
	/** nulove alebo zaporne mnozstvo, chybova potvrdenka */
	public static final Color COLOR_WARNING = new Color(200, 0, 0);
	/** polozka prevzata z uctu (ma zdroj) */
	public static final Color COLOR_UCET = new Color(0, 90, 200);
	/** dotovana polozka */
	public static final Color COLOR_DOTACIA = new Color(140, 60, 160);
}
