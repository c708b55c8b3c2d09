/*
 * Lets a test drive modal Swing dialogs. later runs the steps on a daemon thread while the test
 * thread blocks in the dialog. The steps find windows and components by polling through waitFor.
 * They act through onEdt, which hands work to the event dispatch thread and returns once it is
 * handled or has opened a modal dialog. A failing step disposes every window so the blocked call
 * returns, and join hands the failure back to the test thread.
 */
package kasa;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**Drives Swing dialogs from tests (run them under Xvfb: {@code xvfb-run -a mvn test}).
 * <p>A modal dialog blocks the thread that opens it, so the interactions go to another thread:
 * <pre>
 * var ui = TestGui.later(() -&gt; {
 *     JDialog d = TestGui.waitDialog("Mobil");             // the open dialog, by a part of its title
 *     TestGui.type(TestGui.find(d, JTextField.class, f -&gt; f.isEditable()), "123"); // text, then Enter
 *     assertEquals("Hotovo", TestGui.answer("OK"));        // closes the next message box, gives its text
 *     TestGui.click(d, "Zrušiť");                          // presses the button whose text holds this
 * });
 * boolean saved = PanelMobile.runModal();                  // test thread blocks here
 * ui.join();                                               // rethrows what failed in the steps
 * </pre>
 * Waits end after {@link #TIMEOUT} ms with an AssertionError. When the steps fail, every open window
 * is disposed so the blocked test thread goes on, and join() rethrows the failure.
 * <br>click, type, pressKey and close post their event to the Swing thread and return once it was handled
 * or once it opened a modal dialog (which then waits for the next step).
 * <br>Button texts: WindowDialog "OK" (or "Tlačiť" with OK_PRINT) and "Zrušiť"; TngSwing.msgAsk "Áno"
 * and "Nie"; the other message boxes (msgInfo, msgWarning, msgNovalid, msgError, exceptionShow with
 * the causes' messages on new lines, textShow) "OK".
 */
public final class TestGui {
	/**
	 * Milliseconds each waitFor polls before failing; join allows three times as long for all
	 * steps together.
	 */
	public static final long TIMEOUT = 10000;

	private TestGui() {
	}

	/**A step run on another thread; may throw. */
	public interface Step {
		void run() throws Throwable;
	}

	/**The steps' thread; join() waits for it and rethrows its failure. */
	public static final class Later {
		private final Thread thread;
		/**
		 * Volatile so the test thread also sees a failure when join ended by its timeout rather
		 * than by the thread finishing.
		 */
		private volatile Throwable failure;

		private Later(Step step) {
			thread = new Thread(() -> {
				try {
					step.run();
				} catch(Throwable e) {
					failure = e;
					// Disposing through invokeLater closes the modal dialog the test thread waits
					// in, so that thread returns and reaches join instead of hanging.
					for(Window w : Window.getWindows())
						SwingUtilities.invokeLater(w::dispose);
				}
			}, "TestGui");
			// A daemon thread stuck in a step does not keep the JVM alive after the tests.
			thread.setDaemon(true);
			thread.start();
		}

		public void join() throws Throwable {
			thread.join(TIMEOUT * 3);
			// The failure is checked before the alive check, so the step's own error is reported
			// rather than the timeout.
			if(failure != null)
				throw failure;
			if(thread.isAlive())
				throw new AssertionError("TestGui steps did not finish");
		}
	}

	/**Runs the steps on a new thread, see the class comment. */
	public static Later later(Step step) {
		return new Later(step);
	}

	/**Waits for a showing dialog whose title contains titlePart (the newest one). */
	public static JDialog waitDialog(String titlePart) {
		return waitFor("dialog '" + titlePart + "'", () -> {
			JDialog found = null;
			// All matches are walked and the last one is kept, so among dialogs with the same
			// title part the one later in Window.getWindows() order wins.
			for(Window w : Window.getWindows())
				if(w instanceof JDialog d && d.isShowing() && d.getTitle() != null && d.getTitle().contains(titlePart))
					found = d;
			return found;
		});
	}

	/**Waits for a showing message box (JOptionPane), presses its button whose text contains
	 * buttonText and returns the message text (texts of a component message joined by new lines).
	 */
	public static String answer(String buttonText) {
		JOptionPane pane = waitFor("message box", () -> {
			JOptionPane found = null;
			for(Window w : Window.getWindows())
				if(w instanceof JDialog d && d.isShowing() && d.getContentPane().getComponentCount() > 0
						&& d.getContentPane().getComponent(0) instanceof JOptionPane p && p.getValue() == JOptionPane.UNINITIALIZED_VALUE)
					found = p;
			return found;
		});
		Object m = pane.getMessage();
		// A component message is flattened by texts: two labels a and b give a\nb\n, which trim
		// turns into a\nb.
		String text = m instanceof Component c ? texts(c).trim() : String.valueOf(m);
		// The text is read before the click, because pressing the button closes the box.
		click(pane, buttonText);
		return text;
	}

	/**Presses the button inside c whose text (without html tags) contains buttonText. */
	public static void click(Container c, String buttonText) {
		// Tags are stripped, so a button text <html>OK</html> matches "OK"; only showing buttons
		// count.
		AbstractButton b = find(c, AbstractButton.class, x -> x.isShowing() && plain(x.getText()).contains(buttonText));
		onEdt(b::doClick);
	}

	/**Waits for a component of the class inside c that fulfils the predicate (null = any). */
	public static <T extends Component> T find(Container c, Class<T> cls, Predicate<T> predicate) {
		// c.getName() appears only in the failure message and may be null.
		return waitFor(cls.getSimpleName() + " in " + c.getName(), () -> search(c, cls, predicate == null ? x -> true : predicate));
	}

	/**Gives the field the focus, sets its text and presses Enter in it. */
	public static void type(JTextComponent field, String text) {
		// The field gets the focus first, so the Enter below reaches it as focus owner, as real
		// typing would.
		focus(field);
		onEdt(() -> field.setText(text));
		pressKey(field, KeyEvent.VK_ENTER);
	}

	/**Gives the component the focus and waits until it has it. */
	public static void focus(Component c) {
		onEdt(c::requestFocus);
		// requestFocus only asks for the focus, which arrives later through events, so this polls
		// until the component owns it.
		waitFor("focus in " + c.getClass().getSimpleName(), () -> c.isFocusOwner() ? c : null);
	}

	/**Delivers the key's press and release to the component as if it had the focus. */
	public static void pressKey(Component c, int keyCode) {
		pressKey(c, keyCode, 0);
	}

	/**As pressKey(c, keyCode) with modifiers, e.g. InputEvent.CTRL_DOWN_MASK. */
	public static void pressKey(Component c, int keyCode, int modifiers) {
		onEdt(() -> {
			var kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
			long now = System.currentTimeMillis();
			// Enter carries '\n' as its key char and other keys carry none; no KEY_TYPED event is
			// sent.
			char ch = keyCode == KeyEvent.VK_ENTER ? '\n' : KeyEvent.CHAR_UNDEFINED;
			// redispatchEvent hands the event straight to the component without the focus
			// manager's own processing, so the key reaches the component even when another one
			// holds the focus.
			kfm.redispatchEvent(c, new KeyEvent(c, KeyEvent.KEY_PRESSED, now, modifiers, keyCode, ch));
			kfm.redispatchEvent(c, new KeyEvent(c, KeyEvent.KEY_RELEASED, now, modifiers, keyCode, ch));
		});
	}

	/**Closes the window as its close box does (WINDOW_CLOSING). */
	public static void close(Window w) {
		// WINDOW_CLOSING goes through the window's close handling instead of disposing it, so the
		// dialog can still refuse to close.
		onEdt(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
	}

	/**Runs r on the Swing thread and waits until it ended or opened a modal dialog. */
	public static void onEdt(Runnable r) {
		// On the dispatch thread itself invokeAndWait would throw, so r runs directly.
		if(SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		SwingUtilities.invokeLater(r);
		try {
			// This empty task, queued after r, ends once r has finished, or earlier if r opened a
			// modal dialog, because that dialog's event loop runs queued tasks. invokeAndWait(r)
			// itself would block until the dialog closed.
			SwingUtilities.invokeAndWait(() -> {});
		} catch(Exception e) {
			// Interruption, or a failure inside the empty task, turns into an AssertionError.
			throw new AssertionError(e);
		}
	}

	private static <T> T waitFor(String what, Supplier<T> probe) {
		long end = System.currentTimeMillis() + TIMEOUT;
		while(System.currentTimeMillis() < end) {
			T t = probe.get();
			if(t != null)
				return t;
			try {
				// Polls every 30 ms; an interrupt ends the wait early with the same
				// AssertionError.
				Thread.sleep(30);
			} catch(InterruptedException e) {
				break;
			}
		}
		throw new AssertionError("Not found: " + what);
	}

	private static <T extends Component> T search(Component c, Class<T> cls, Predicate<T> p) {
		// Searches depth first, checking the component itself before its children; the first match
		// wins.
		if(cls.isInstance(c) && p.test(cls.cast(c)))
			return cls.cast(c);
		if(c instanceof Container ct)
			for(Component x : ct.getComponents()) {
				T t = search(x, cls, p);
				if(t != null)
					return t;
			}
		return null;
	}

	private static String texts(Component c) {
		// Labels are stripped of tags and text components are taken raw, each followed by a
		// newline; other components add only their children's text.
		String s = c instanceof JLabel l ? plain(l.getText()) + "\n" : c instanceof JTextComponent t ? t.getText() + "\n" : "";
		if(c instanceof Container ct)
			for(Component x : ct.getComponents())
				s += texts(x);
		return s;
	}

	private static String plain(String s) {
		return s == null ? "" : s.replaceAll("<[^>]*>", "");
	}
}
