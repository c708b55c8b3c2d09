/*
 * Extends JTextField by overriding three event hooks. Key events route Enter through
 * TngSwing.resolveFocus, and focus loss fires the field's action. On a read-only field the popup
 * trigger opens this class's own menu instead of the default handling. The two flags can only be
 * switched off, by the two public methods, and then stay off. setReadOnly ties focusability,
 * editability and background color to one flag. The menu built in readOnlyPopupMenu offers copy
 * and show for the text, and details when a TngDetailable is set.
 */
package kasa.swing.component;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.UIManager;

import kasa.library.Nat;
import kasa.swing.TngDetailable;
import kasa.swing.TngSwing;

/**Specializovany komponent (vrstva/decorator) zalozeny na JTextField pouzivany v TngSwing.
 * <br>- Enter prenesie fokus na dalsi komponent (okrem enterNotTransferFocus)
 * <br>- pri strate fokusu vyvola akciu (ActionListener-y), okrem suppressActionOnLostFocus
 * <br>- readOnly pole ma popup menu kopirovat/zobrazit/podrobnosti
 */
public class TngTextField extends JTextField {
	protected boolean enterTransferFocus = true;
	protected boolean actionOnLostFocus = true;
	private boolean readOnly;//false
	private TngDetailable details;

	public TngTextField() {
		TngSwing.initComponent(this);
	}

	@Override protected void processKeyEvent(KeyEvent e) {
		// When Enter is transferred, skipping super keeps JTextField's own Enter action from
		// firing. The focus loss that transferFocus causes then posts the action instead. Only
		// KEY_PRESSED is checked, so the matching KEY_RELEASED still reaches super.
		if(e.getID()==KeyEvent.KEY_PRESSED && TngSwing.resolveFocus(this, e, enterTransferFocus))
			return;
		super.processKeyEvent(e);
	}

	@Override protected void processFocusEvent(FocusEvent e) {
		// super runs first, so FocusListeners see the loss before the action is posted. A field
		// that is not editable, including a read-only one, never posts an action on focus loss.
		super.processFocusEvent(e);
		// A temporary loss (popup, other window) does not count as leaving the field.
		if(e.getID()==FocusEvent.FOCUS_LOST && !e.isTemporary() && actionOnLostFocus && isEditable())
			postActionEvent();
	}

	@Override protected void processMouseEvent(MouseEvent e) {
		if(e.isPopupTrigger() && readOnly) {
			// isPopupTrigger is true on press on some platforms and on release on others, which is
			// why every mouse event passes through this check. Consuming the event and returning
			// before super stops the default handling of that event.
			e.consume();
			readOnlyPopupMenu(e);
			return;
		}
		super.processMouseEvent(e);
	}

	/**Strata fokusu nevyvola akciu (napr. pole pre ciarovy kod). */
	public void suppressActionOnLostFocus() {
		actionOnLostFocus = false;
	}

	public void enterNotTransferFocus() {//Enter neprenasa fokus na dalsi komponent
		enterTransferFocus = false;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		// A read-only field cannot take focus, so neither Enter transfer nor the focus-loss action
		// reaches it. The popup still works because mouse events do not need focus.
		setFocusable(!readOnly);
		setEditable(!readOnly);
		// Leaving read-only restores the look and feel's default field color, not any color that
		// was set before.
		setBackground(readOnly ? TngSwing.readonlyBackgroundColor : UIManager.getColor("TextField.background"));
	}

	public boolean isEmpty() {
		return getText().isEmpty();
	}

	public void setEmpty() {
		setText("");
	}

	public void setDetails(TngDetailable details) {
		this.details = details;
	}

	protected void readOnlyPopupMenu(MouseEvent mouseEvent) {
		// The text is captured when the menu opens, as in TngTextArea.
		final String text = getText();
		// With neither text nor details the menu would be empty, so nothing opens.
		if(text.isEmpty() && details == null)
			return;
		var menu = new JPopupMenu();
		if(!text.isEmpty()) {
			var mCopy = new JMenuItem(Nat.x("Kop\u00edrova\u0165"));
			// A null owner means no ClipboardOwner is told when the clipboard contents are later
			// replaced.
			mCopy.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null));
			menu.add(mCopy);
			var mShowValue = new JMenuItem(Nat.x("Zobrazi\u0165"));
			mShowValue.addActionListener(e -> TngSwing.textShow(Nat.x("Hodnota"), text));
			menu.add(mShowValue);
		}
		if(details != null) {
			var mShowDetails = new JMenuItem(Nat.x("Podrobnosti"));
			// The details are fetched when the item is chosen, not when the menu opens, unlike the
			// text captured above.
			mShowDetails.addActionListener(e -> TngSwing.textShow(Nat.x("Podrobnosti"), details.getDetails()));
			menu.add(mShowDetails);
		}
		menu.show(this, mouseEvent.getX(), mouseEvent.getY());
	}
}
