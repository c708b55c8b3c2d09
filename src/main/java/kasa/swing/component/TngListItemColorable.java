package kasa.swing.component;

import java.awt.Color;

/**Rozhranie pre polozky {@link TngList}.
 * Umoznuje list plnit individualne zafarbovanymi hodnotami.
 */
public interface TngListItemColorable {
  /**
   * A null result makes TngListRendererSimple fall back to the list foreground.
   */
  Color getForeground();
}
