/*
 * Adapts a lambda to a KeyListener. Only keyPressed is overridden, so typed and released events
 * are ignored and each press goes straight to the handler.
 */
package kasa.swing;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;

/**KeyListener, ktory odovzda handleru len stlacenia klaves (KEY_PRESSED).
 */
public class KeyListenerPressed extends KeyAdapter {
	private final Consumer<KeyEvent> handler;

	public KeyListenerPressed(Consumer<KeyEvent> handler) {
		this.handler = handler;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		handler.accept(e);
	}
}
