/*
 * A tool button with the common font, tight margins and no focus. setHitKey binds a key without
 * modifiers in the window's input map to an action that clicks the button, and writes the key's
 * name as the button text.
 */
package kasa.swing.button;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import kasa.swing.TngSwing;

/**Tlacidlo nastrojov: neberie fokus (fokus zostava v poli, z ktoreho sa pracuje) a moze mat klaves,
 * ktory ho stlaci odkialkolvek v okne; klaves je napisany na tlacidle.
 */
public class ToolsButtonDefault extends JButton {
	private static final String HIT_KEY = "hitKey";

	public ToolsButtonDefault() {
		TngSwing.initComponent(this);
		setFocusable(false);
		setMargin(new Insets(2, 6, 2, 6));
	}

	/**Klaves (napr. KeyEvent.VK_F5) stlaci tlacidlo kdekolvek v jeho okne, ak je viditelne a povolene. */
	public void setHitKey(int keyCode) {
		// WHEN_IN_FOCUSED_WINDOW fires the binding whichever component in this button's window
		// holds focus. A second setHitKey call adds another key, and both keys map to the same
		// action.
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(keyCode, 0), HIT_KEY);
		getActionMap().put(HIT_KEY, new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) {
				// This check stops a hidden or disabled button from being pressed by its key.
				if(isShowing() && isEnabled())
					doClick();
			}
		});
		// The button's text is replaced by the key's name, e.g. VK_F5 shows as F5 in an English
		// locale.
		setHitKeyText(KeyEvent.getKeyText(keyCode));
	}

	/**Len zobrazi text klavesu na tlacidle (klaves spracuje niekto iny, napr. Enter v poli). */
	public void setHitKeyText(String text) {
		setText(text);
	}
}
