/*
 * One-method interface; TngTextField calls getDetails only when its details menu item is chosen.
 */
package kasa.swing;

/**Zdroj podrobnosti k hodnote komponentu, zobrazenych na poziadanie (napr. z popup menu).
 */
public interface TngDetailable {
	String getDetails();
}
