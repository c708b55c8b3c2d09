/*
 * Shows a TngPanel in an application-modal dialog with OK and Cancel buttons chosen by bit flags.
 * OK and Enter route to close(true); Cancel, Escape and the window's close button route to
 * close(false). The panel's doSave or doCancel result decides whether the dialog hides. runModal
 * builds the dialog, registers the panel as a code-reader listener while it is shown, and returns
 * whether saving closed it.
 */
package kasa;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import kasa.device.Readers;
import kasa.device.ReadersListener;
import kasa.library.Nat;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;

/**Modalny dialog s TngPanel-om a tlacidlami OK/Zrusit. Potvrdenie (OK, Enter pri ENTER_OK) ide cez
 * panel.doSave(), zrusenie (Zrusit, Escape, zatvaracie tlacidlo okna) cez panel.doCancel(); ich
 * vysledok rozhodne, ci sa dialog zatvori. Chyba z nich sa zobrazi a dialog zostane otvoreny.
 */
public class WindowDialog extends JDialog {
	/** tlacidlo OK */
	public static final int BUTTON_OK = 1;
	/** tlacidlo Zrusit */
	public static final int BUTTON_CANCEL = 2;
	/** Enter stlaci OK (predvolene tlacidlo) */
	public static final int ENTER_OK = 16;
	/** menitelna velkost okna */
	public static final int RESIZABLE = 64;
	/** tlacidlo OK tlaci (text Tlacit) */
	public static final int OK_PRINT = 256;
	/** prehliadanie: len OK, aj Enterom */
	public static final int VIEW = BUTTON_OK | ENTER_OK;

	private final TngPanel panel;
	private boolean saved;

	private WindowDialog(TngPanel panel, int flags) {
		// The owner is whichever window is active at construction, and the dialog is centred on it
		// after packing.
		super(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), panel.getTitle(), ModalityType.APPLICATION_MODAL);
		this.panel = panel;
		// Closing by the window button must go through close(false) so that doCancel can refuse,
		// which is why the default close action is turned off.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setResizable((flags & RESIZABLE) != 0);
		addWindowListener(new WindowAdapter() {
			@Override public void windowClosing(WindowEvent e) {
				close(false);
			}
		});

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		buttons.setOpaque(false);
		// Flags are combined bits; for example VIEW = 1 | 16 = 17 gives only OK, with Enter
		// pressing it. ENTER_OK has no effect without BUTTON_OK.
		if((flags & BUTTON_OK) != 0) {
			JButton ok = new JButton((flags & OK_PRINT) != 0 ? Nat.x("Tla\u010di\u0165") : Nat.x("OK"));
			ok.addActionListener(e -> close(true));
			buttons.add(ok);
			if((flags & ENTER_OK) != 0)
				getRootPane().setDefaultButton(ok);
		}
		if((flags & BUTTON_CANCEL) != 0) {
			JButton cancel = new JButton(Nat.x("Zru\u0161i\u0165"));
			cancel.addActionListener(e -> close(false));
			buttons.add(cancel);
		}
		// Bound for the whole focused window, so Escape cancels whichever component has focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		getRootPane().getActionMap().put("cancel", new AbstractAction() {
			@Override public void actionPerformed(java.awt.event.ActionEvent e) {
				close(false);
			}
		});

		// The panel's own size (set in its jbInit, see TngPanel.setOptimalSize) is the content size.
		Dimension d = panel.getSize();
		// A zero width or height leaves the preferred size alone, and pack then follows the
		// panel's layout.
		if(d.width > 0 && d.height > 0)
			panel.setPreferredSize(d);
		JPanel content = new JPanel(new BorderLayout(0, 10));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(panel, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		pack();
		setLocationRelativeTo(getOwner());
	}

	/**Zobrazi panel modalne; pocas otvorenia dostava panel (ak je ReadersListener) nacitane kody.
	 * @param flags sucet konstant BUTTON_OK, BUTTON_CANCEL, ENTER_OK, RESIZABLE, OK_PRINT
	 * @return true ak dialog zatvoril panel.doSave()
	 */
	public static boolean runModal(TngPanel panel, int flags) {
		WindowDialog dialog = new WindowDialog(panel, flags);
		// The panel is registered for scanned codes only while the modal dialog is open, and the
		// finally block removes it even if showing fails.
		ReadersListener reader = panel instanceof ReadersListener r ? r : null;
		if(reader != null)
			Readers.addListener(reader);
		try {
			// Blocks until close hides the dialog, because the dialog is application-modal.
			dialog.setVisible(true);
		} finally {
			if(reader != null)
				Readers.removeListener(reader);
			dialog.dispose();
		}
		// The flag is still readable after dispose. It is true only when doSave returned true.
		return dialog.saved;
	}

	private void close(boolean save) {
		try {
			// The dialog hides only when the chosen handler returns true. Otherwise it stays open
			// and saved keeps its previous value.
			if(save ? panel.doSave() : panel.doCancel()) {
				saved = save;
				setVisible(false);
			}
		} catch(Throwable e) {
			// Any Throwable from the panel is shown to the user and the dialog stays open.
			TngSwing.exceptionShow(e);
		}
	}
}
